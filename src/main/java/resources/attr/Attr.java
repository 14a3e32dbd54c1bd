/*
 * Holds named int constants, one per name. They are declared in name order, and their values rise
 * strictly from the first field to the last, so no two fields share a value. The class has no
 * methods, and code refers to the constants by name.
 */
package resources.attr;

/**
 * Marked final so it cannot be subclassed; every member is static, so reading a value needs no
 * instance.
 */
public final class Attr {

  /**
   * Each field is a static final int set from a literal, which makes it a compile-time constant.
   * The compiler copies the value into every class that reads it, so a changed number here reaches
   * those classes only when they are recompiled.
   */
  public static final int actionBarDivider = 2130968576;

  public static final int actionBarItemBackground = 2130968577;

  public static final int actionBarPopupTheme = 2130968578;

  public static final int actionBarSize = 2130968579;

  public static final int actionBarSplitStyle = 2130968580;

  public static final int actionBarStyle = 2130968581;

  public static final int actionBarTabBarStyle = 2130968582;

  public static final int actionBarTabStyle = 2130968583;

  public static final int actionBarTabTextStyle = 2130968584;

  public static final int actionBarTheme = 2130968585;

  public static final int actionBarWidgetTheme = 2130968586;

  public static final int actionButtonStyle = 2130968587;

  public static final int actionDropDownStyle = 2130968588;

  public static final int actionLayout = 2130968589;

  public static final int actionMenuTextAppearance = 2130968590;

  public static final int actionMenuTextColor = 2130968591;

  public static final int actionModeBackground = 2130968592;

  public static final int actionModeCloseButtonStyle = 2130968593;

  public static final int actionModeCloseContentDescription = 2130968594;

  public static final int actionModeCloseDrawable = 2130968595;

  public static final int actionModeCopyDrawable = 2130968596;

  public static final int actionModeCutDrawable = 2130968597;

  public static final int actionModeFindDrawable = 2130968598;

  public static final int actionModePasteDrawable = 2130968599;

  public static final int actionModePopupWindowStyle = 2130968600;

  public static final int actionModeSelectAllDrawable = 2130968601;

  public static final int actionModeShareDrawable = 2130968602;

  public static final int actionModeSplitBackground = 2130968603;

  public static final int actionModeStyle = 2130968604;

  public static final int actionModeTheme = 2130968605;

  public static final int actionModeWebSearchDrawable = 2130968606;

  public static final int actionOverflowButtonStyle = 2130968607;

  public static final int actionOverflowMenuStyle = 2130968608;

  /**
   * This field ends a run that rises by exactly one per field from actionBarDivider: 2130968609
   * minus 2130968576 is 33, giving 34 consecutive values for 34 fields.
   */
  public static final int actionProviderClass = 2130968609;

  /**
   * From here the step is no longer always one; actionViewClass is two above actionProviderClass.
   */
  public static final int actionViewClass = 2130968611;

  public static final int activityChooserViewStyle = 2130968613;

  public static final int alertDialogButtonGroupStyle = 2130968616;

  public static final int alertDialogCenterButtons = 2130968617;

  public static final int alertDialogStyle = 2130968618;

  public static final int alertDialogTheme = 2130968619;

  public static final int allowStacking = 2130968623;

  public static final int alphabeticModifiers = 2130968625;

  public static final int arrowHeadLength = 2130968633;

  public static final int arrowShaftLength = 2130968634;

  public static final int autoCompleteTextViewStyle = 2130968636;

  public static final int autoSizeMaxTextSize = 2130968637;

  public static final int autoSizeMinTextSize = 2130968638;

  public static final int autoSizePresetSizes = 2130968639;

  public static final int autoSizeStepGranularity = 2130968640;

  public static final int autoSizeTextType = 2130968641;

  public static final int background = 2130968643;

  public static final int backgroundSplit = 2130968650;

  public static final int backgroundStacked = 2130968651;

  public static final int backgroundTint = 2130968652;

  public static final int backgroundTintMode = 2130968653;

  public static final int barLength = 2130968657;

  public static final int borderlessButtonStyle = 2130968675;

  public static final int buttonBarButtonStyle = 2130968692;

  public static final int buttonBarNegativeButtonStyle = 2130968693;

  public static final int buttonBarNeutralButtonStyle = 2130968694;

  public static final int buttonBarPositiveButtonStyle = 2130968695;

  public static final int buttonBarStyle = 2130968696;

  public static final int buttonCompat = 2130968697;

  public static final int buttonGravity = 2130968698;

  public static final int buttonIconDimen = 2130968699;

  public static final int buttonPanelSideLayout = 2130968700;

  public static final int buttonStyle = 2130968702;

  public static final int buttonStyleSmall = 2130968703;

  public static final int buttonTint = 2130968704;

  public static final int buttonTintMode = 2130968705;

  /**
   * Names are ordered by character code, so capital letters sort before lowercase ones:
   * checkMarkCompat comes before checkboxStyle because 'M' sorts before 'b'.
   */
  public static final int checkMarkCompat = 2130968717;

  public static final int checkMarkTint = 2130968718;

  public static final int checkMarkTintMode = 2130968719;

  public static final int checkboxStyle = 2130968720;

  public static final int checkedTextViewStyle = 2130968729;

  public static final int closeIcon = 2130968760;

  public static final int closeItemLayout = 2130968767;

  public static final int collapseContentDescription = 2130968768;

  public static final int collapseIcon = 2130968769;

  public static final int color = 2130968774;

  public static final int colorAccent = 2130968775;

  public static final int colorBackgroundFloating = 2130968776;

  public static final int colorButtonNormal = 2130968777;

  public static final int colorControlActivated = 2130968778;

  public static final int colorControlHighlight = 2130968779;

  public static final int colorControlNormal = 2130968780;

  public static final int colorError = 2130968781;

  public static final int colorPrimary = 2130968788;

  public static final int colorPrimaryDark = 2130968789;

  public static final int colorSwitchThumbNormal = 2130968796;

  public static final int commitIcon = 2130968811;

  public static final int contentDescription = 2130968818;

  public static final int contentInsetEnd = 2130968819;

  public static final int contentInsetEndWithActions = 2130968820;

  public static final int contentInsetLeft = 2130968821;

  public static final int contentInsetRight = 2130968822;

  public static final int contentInsetStart = 2130968823;

  public static final int contentInsetStartWithNavigation = 2130968824;

  public static final int controlBackground = 2130968834;

  public static final int customNavigationLayout = 2130968862;

  public static final int defaultQueryHint = 2130968870;

  public static final int dialogCornerRadius = 2130968877;

  public static final int dialogPreferredPadding = 2130968882;

  public static final int dialogTheme = 2130968883;

  public static final int displayOptions = 2130968886;

  public static final int divider = 2130968887;

  public static final int dividerHorizontal = 2130968888;

  public static final int dividerPadding = 2130968889;

  public static final int dividerVertical = 2130968890;

  /**
   * drawableBottomCompat through drawableTopCompat form an unbroken run of nine values, 2130968916
   * to 2130968924, and the next three fields continue it to 2130968927.
   */
  public static final int drawableBottomCompat = 2130968916;

  public static final int drawableEndCompat = 2130968917;

  public static final int drawableLeftCompat = 2130968918;

  public static final int drawableRightCompat = 2130968919;

  public static final int drawableSize = 2130968920;

  public static final int drawableStartCompat = 2130968921;

  public static final int drawableTint = 2130968922;

  public static final int drawableTintMode = 2130968923;

  public static final int drawableTopCompat = 2130968924;

  public static final int drawerArrowStyle = 2130968925;

  public static final int dropDownListViewStyle = 2130968926;

  public static final int dropdownListPreferredItemHeight = 2130968927;

  public static final int editTextBackground = 2130968930;

  public static final int editTextColor = 2130968931;

  public static final int editTextStyle = 2130968933;

  public static final int elevation = 2130968934;

  public static final int emojiCompatEnabled = 2130968937;

  public static final int expandActivityOverflowButtonDrawable = 2130968959;

  public static final int firstBaselineToTopHeight = 2130968990;

  public static final int fontFamily = 2130969012;

  public static final int fontVariationSettings = 2130969021;

  public static final int gapBetweenBars = 2130969033;

  public static final int goIcon = 2130969036;

  public static final int height = 2130969066;

  public static final int hideOnContentScroll = 2130969073;

  public static final int homeAsUpIndicator = 2130969079;

  public static final int homeLayout = 2130969080;

  public static final int icon = 2130969083;

  public static final int iconTint = 2130969090;

  public static final int iconTintMode = 2130969091;

  public static final int iconifiedByDefault = 2130969092;

  public static final int imageButtonStyle = 2130969095;

  public static final int indeterminateProgressStyle = 2130969097;

  public static final int initialActivityCount = 2130969103;

  public static final int isLightTheme = 2130969106;

  public static final int itemPadding = 2130969117;

  public static final int lastBaselineToBottomHeight = 2130969141;

  public static final int layout = 2130969142;

  public static final int lineHeight = 2130969230;

  public static final int listChoiceBackgroundIndicator = 2130969256;

  public static final int listChoiceIndicatorMultipleAnimated = 2130969257;

  public static final int listChoiceIndicatorSingleAnimated = 2130969258;

  public static final int listDividerAlertDialog = 2130969259;

  public static final int listItemLayout = 2130969260;

  public static final int listLayout = 2130969261;

  public static final int listMenuViewStyle = 2130969262;

  public static final int listPopupWindowStyle = 2130969263;

  /**
   * The three listPreferredItemHeight fields and the four listPreferredItemPadding fields run
   * without a gap, from 2130969264 to 2130969270.
   */
  public static final int listPreferredItemHeight = 2130969264;

  public static final int listPreferredItemHeightLarge = 2130969265;

  public static final int listPreferredItemHeightSmall = 2130969266;

  public static final int listPreferredItemPaddingEnd = 2130969267;

  public static final int listPreferredItemPaddingLeft = 2130969268;

  public static final int listPreferredItemPaddingRight = 2130969269;

  public static final int listPreferredItemPaddingStart = 2130969270;

  public static final int logo = 2130969271;

  public static final int logoDescription = 2130969272;

  /**
   * maxButtonHeight is 171 above logoDescription, since 2130969443 minus 2130969272 is 171, so
   * neighbouring names can sit far apart in value.
   */
  public static final int maxButtonHeight = 2130969443;

  public static final int measureWithLargestChild = 2130969450;

  public static final int menu = 2130969451;

  public static final int multiChoiceItemLayout = 2130969486;

  public static final int navigationContentDescription = 2130969487;

  public static final int navigationIcon = 2130969488;

  public static final int navigationMode = 2130969490;

  public static final int numericModifiers = 2130969498;

  public static final int overlapAnchor = 2130969507;

  public static final int paddingBottomNoButtons = 2130969510;

  public static final int paddingEnd = 2130969512;

  public static final int paddingStart = 2130969517;

  public static final int paddingTopNoTitle = 2130969519;

  public static final int panelBackground = 2130969522;

  public static final int panelMenuListTheme = 2130969523;

  public static final int panelMenuListWidth = 2130969524;

  public static final int popupMenuStyle = 2130969547;

  public static final int popupTheme = 2130969548;

  public static final int popupWindowStyle = 2130969549;

  public static final int preserveIconSpacing = 2130969564;

  public static final int progressBarPadding = 2130969568;

  public static final int progressBarStyle = 2130969569;

  public static final int queryBackground = 2130969570;

  public static final int queryHint = 2130969571;

  public static final int radioButtonStyle = 2130969573;

  public static final int ratingBarStyle = 2130969596;

  public static final int ratingBarStyleIndicator = 2130969597;

  public static final int ratingBarStyleSmall = 2130969598;

  public static final int searchHintIcon = 2130969614;

  public static final int searchIcon = 2130969615;

  public static final int searchViewStyle = 2130969616;

  public static final int seekBarStyle = 2130969621;

  public static final int selectableItemBackground = 2130969624;

  public static final int selectableItemBackgroundBorderless = 2130969625;

  public static final int showAsAction = 2130969638;

  public static final int showDividers = 2130969640;

  public static final int showText = 2130969644;

  public static final int showTitle = 2130969645;

  public static final int singleChoiceItemLayout = 2130969647;

  public static final int spinBars = 2130969658;

  public static final int spinnerDropDownItemStyle = 2130969659;

  public static final int spinnerStyle = 2130969660;

  public static final int splitTrack = 2130969665;

  public static final int srcCompat = 2130969666;

  /**
   * The underscores in state_above_anchor take part in the same character-code order, which places
   * this name after srcCompat and before subMenuArrow.
   */
  public static final int state_above_anchor = 2130969674;

  public static final int subMenuArrow = 2130969685;

  public static final int submitBackground = 2130969686;

  public static final int subtitle = 2130969687;

  public static final int subtitleTextAppearance = 2130969689;

  public static final int subtitleTextColor = 2130969690;

  public static final int subtitleTextStyle = 2130969691;

  public static final int suggestionRowLayout = 2130969695;

  public static final int switchMinWidth = 2130969700;

  public static final int switchPadding = 2130969701;

  public static final int switchStyle = 2130969704;

  public static final int switchTextAppearance = 2130969705;

  public static final int textAllCaps = 2130969739;

  public static final int textAppearanceLargePopupMenu = 2130969750;

  public static final int textAppearanceListItem = 2130969752;

  public static final int textAppearanceListItemSecondary = 2130969753;

  public static final int textAppearanceListItemSmall = 2130969754;

  public static final int textAppearancePopupMenuHeader = 2130969756;

  public static final int textAppearanceSearchResultSubtitle = 2130969757;

  public static final int textAppearanceSearchResultTitle = 2130969758;

  public static final int textAppearanceSmallPopupMenu = 2130969759;

  public static final int textColorAlertDialogListItem = 2130969762;

  public static final int textColorSearchUrl = 2130969763;

  public static final int textLocale = 2130969767;

  public static final int theme = 2130969769;

  public static final int thickness = 2130969771;

  public static final int thumbTextPadding = 2130969777;

  public static final int thumbTint = 2130969778;

  public static final int thumbTintMode = 2130969779;

  public static final int tickMark = 2130969783;

  public static final int tickMarkTint = 2130969784;

  public static final int tickMarkTintMode = 2130969785;

  public static final int tint = 2130969787;

  public static final int tintMode = 2130969788;

  public static final int title = 2130969789;

  public static final int titleMargin = 2130969793;

  public static final int titleMarginBottom = 2130969794;

  public static final int titleMarginEnd = 2130969795;

  public static final int titleMarginStart = 2130969796;

  public static final int titleMarginTop = 2130969797;

  public static final int titleMargins = 2130969798;

  public static final int titleTextAppearance = 2130969800;

  public static final int titleTextColor = 2130969801;

  public static final int titleTextStyle = 2130969803;

  public static final int toolbarNavigationButtonStyle = 2130969805;

  public static final int toolbarStyle = 2130969806;

  public static final int tooltipForegroundColor = 2130969807;

  public static final int tooltipFrameBackground = 2130969808;

  public static final int tooltipText = 2130969810;

  public static final int track = 2130969815;

  public static final int trackTint = 2130969822;

  public static final int trackTintMode = 2130969823;

  public static final int viewInflaterClass = 2130969852;

  public static final int voiceIcon = 2130969854;

  /**
   * The window fields form one unbroken run: ten fields from 2130969868 to 2130969877.
   */
  public static final int windowActionBar = 2130969868;

  public static final int windowActionBarOverlay = 2130969869;

  public static final int windowActionModeOverlay = 2130969870;

  public static final int windowFixedHeightMajor = 2130969871;

  public static final int windowFixedHeightMinor = 2130969872;

  public static final int windowFixedWidthMajor = 2130969873;

  public static final int windowFixedWidthMinor = 2130969874;

  public static final int windowMinWidthMajor = 2130969875;

  public static final int windowMinWidthMinor = 2130969876;

  /**
   * This is the last field and holds the largest value, 2130969877.
   */
  public static final int windowNoTitle = 2130969877;
}
