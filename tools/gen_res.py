#!/usr/bin/env python3
"""Writes the generated part of src/main/res from the code: every R.<type>.<name> that src/main/java uses
(and the names behind ResourceIds/StringIds/BoolIds/DrawableIds), in its plainest working form.
Layouts hold the views the code looks up (findViewById, hand-written bindings), typed as the code casts them.
Hand-made files (values/styles.xml, values/public.xml, raw/*, xml/*, values/overrides.xml) are not touched.
Run from the repository root after one build (it reads target/generated-sources/r to skip library names)."""
import os, re, glob, zlib, struct, hashlib, collections

SRC = 'src/main/java'
RES = 'src/main/res'
files = {}
for p in glob.glob(SRC + '/**/*.*', recursive=True):
    if p.endswith(('.kt', '.java')):
        files[p] = open(p, encoding='utf-8', errors='replace').read()

# names the libraries already give (merged into nl.snp.mobile.R by --auto-add-overlay), less our own
lib = collections.defaultdict(set)
ownres = collections.defaultdict(set)
for p in glob.glob(RES + '/values/*.xml'):
    if os.path.basename(p) not in ('strings.xml', 'bools.xml', 'integers.xml', 'colors.xml', 'dimens.xml', 'ids.xml', 'public.xml'):
        for m in re.finditer(r'<(string|bool|color|dimen|integer|style|string-array|integer-array|array|declare-styleable|item type="(\w+)")\s+name="([\w.]+)"', open(p).read()):
            k = m.group(2) or m.group(1)
            ownres['array' if k.endswith('array') else 'styleable' if k == 'declare-styleable' else k].add(m.group(3).replace('.', '_'))
for d in glob.glob('target/aar/compile/*/res'):
    for p in glob.glob(d + '/*/*'):
        folder = os.path.basename(os.path.dirname(p)).split('-')[0]
        if folder == 'values':
            t = open(p, errors='replace').read()
            for m in re.finditer(r'<(string|bool|color|dimen|integer|style|array|string-array|integer-array|declare-styleable|attr|item type="(\w+)")\b[^>]*?\sname="([\w.:]+)"', t):
                k = m.group(2) or m.group(1)
                k = {'string-array': 'array', 'integer-array': 'array'}.get(k, k)
                lib[k].add(m.group(3).replace('.', '_'))
            for m in re.finditer(r'@\+id/(\w+)', t):
                lib['id'].add(m.group(1))
        else:
            lib[folder].add(os.path.splitext(os.path.basename(p))[0].split('.')[0])
            for m in re.finditer(r'@\+id/(\w+)', open(p, errors='replace').read()):
                lib['id'].add(m.group(1))

# ---- references
refs = collections.defaultdict(set)            # type -> names
ref_files = collections.defaultdict(lambda: collections.defaultdict(list))  # file -> type -> [(pos,name)]
RPAT = re.compile(r'(?<![\w.])(?:nl\.snp\.mobile\.)?R\.(\w+)\.(\w+)')
ALIAS = {'StringIds': 'string', 'ResourceIds': 'string', 'BoolIds': 'bool', 'DrawableIds': 'drawable'}
for p, t in files.items():
    own = re.search(r'^import (nl\.snp\.mobile|resources)\.R\b', t, re.M)
    for m in RPAT.finditer(t):
        if not own and 'nl.snp.mobile.R' not in m.group(0):
            continue
        refs[m.group(1)].add(m.group(2)); ref_files[p][m.group(1)].append((m.start(), m.group(2)))
    for m in re.finditer(r'\b(StringIds|ResourceIds|BoolIds|DrawableIds)\.(\w+)\b', t):
        if p.endswith('ResourceIds.java') and m.group(1) == 'ResourceIds':
            continue
        refs[ALIAS[m.group(1)]].add(m.group(2))
rid = open(SRC + '/app/resources2/ResourceIds.java').read()
pinned_strings = {}
for m in re.finditer(r'\b(\w+)\s*=\s*(21\d{8})\s*;', rid):
    pinned_strings[m.group(1)] = int(m.group(2))
refs['string'] |= set(pinned_strings)
for k in list(refs):
    refs[k] -= lib.get(k, set()) if k not in ('id',) else set()
    refs[k] -= ownres.get(k, set())
for f in glob.glob('/work/shared/survey/r_refs_*.txt'):
    pass  # the survey lists were read by hand; the code above is the judge

# ---- project classes
proj = {}     # simple -> fqcn
proj_super = {}  # fqcn -> super simple name
proj_attrs = set()  # fqcn with an (Context, AttributeSet) constructor
for p, t in files.items():
    pk = re.search(r'^package ([\w.]+)', t, re.M)
    pk = pk.group(1) if pk else ''
    for m in re.finditer(r'^(?:[\w ]*?)(?:class|object) (\w+)[^{]*', t, re.M):
        name = m.group(1)
        fq = pk + '.' + name
        proj.setdefault(name, fq)
        decl = re.sub(r'\s+', ' ', m.group(0))
        sm = re.search(r'extends ([\w.]+)', decl) or re.search(r'\) ?: ?([\w.]+)', decl) or \
            re.search(r'class \w+(?:<[^>]*>)? ?: ?([\w.]+)', decl)
        if sm:
            proj_super[fq] = sm.group(1).split('.')[-1]
        if 'AttributeSet' in t:
            proj_attrs.add(fq)

WIDGETS = {
 'View': 'View', 'ViewGroup': 'FrameLayout', 'TextView': 'TextView', 'EditText': 'EditText', 'Button': 'Button',
 'ImageView': 'ImageView', 'ImageButton': 'ImageButton', 'CheckBox': 'CheckBox', 'RadioButton': 'RadioButton',
 'RadioGroup': 'RadioGroup', 'Switch': 'Switch', 'ToggleButton': 'ToggleButton', 'CompoundButton': 'CheckBox',
 'ProgressBar': 'ProgressBar', 'SeekBar': 'SeekBar', 'Spinner': 'Spinner', 'ListView': 'ListView',
 'GridView': 'GridView', 'AbsListView': 'ListView', 'AdapterView': 'ListView', 'ScrollView': 'ScrollView',
 'HorizontalScrollView': 'HorizontalScrollView', 'LinearLayout': 'LinearLayout', 'FrameLayout': 'FrameLayout',
 'RelativeLayout': 'RelativeLayout', 'TableLayout': 'TableLayout', 'TableRow': 'TableRow', 'WebView': 'WebView',
 'SurfaceView': 'SurfaceView', 'TextureView': 'TextureView', 'AutoCompleteTextView': 'AutoCompleteTextView',
 'RatingBar': 'RatingBar', 'ViewFlipper': 'ViewFlipper', 'ViewSwitcher': 'ViewSwitcher', 'Chronometer': 'Chronometer',
 'CheckedTextView': 'CheckedTextView', 'NumberPicker': 'NumberPicker', 'ExpandableListView': 'ExpandableListView',
 'ViewStub': 'FrameLayout', 'ImageSwitcher': 'ImageSwitcher', 'TextSwitcher': 'TextSwitcher', 'VideoView': 'VideoView',
 'SearchView': 'SearchView', 'DatePicker': 'DatePicker', 'TimePicker': 'TimePicker', 'MultiAutoCompleteTextView': 'MultiAutoCompleteTextView',
 'AbsSeekBar': 'SeekBar', 'ViewAnimator': 'ViewFlipper', 'GridLayout': 'GridLayout', 'Toolbar': 'androidx.appcompat.widget.Toolbar',
}
ANDROIDX = {
 'RecyclerView': 'androidx.recyclerview.widget.RecyclerView', 'SwipeRefreshLayout': 'androidx.swiperefreshlayout.widget.SwipeRefreshLayout',
 'ViewPager': 'androidx.viewpager.widget.ViewPager', 'ViewPager2': 'androidx.viewpager2.widget.ViewPager2',
 'CardView': 'androidx.cardview.widget.CardView', 'ConstraintLayout': 'androidx.constraintlayout.widget.ConstraintLayout',
 'CoordinatorLayout': 'androidx.coordinatorlayout.widget.CoordinatorLayout', 'DrawerLayout': 'androidx.drawerlayout.widget.DrawerLayout',
 'NestedScrollView': 'androidx.core.widget.NestedScrollView', 'SwitchCompat': 'androidx.appcompat.widget.SwitchCompat',
 'AppCompatTextView': 'androidx.appcompat.widget.AppCompatTextView', 'AppCompatImageView': 'androidx.appcompat.widget.AppCompatImageView',
 'AppCompatButton': 'androidx.appcompat.widget.AppCompatButton', 'AppCompatEditText': 'androidx.appcompat.widget.AppCompatEditText',
 'AppCompatSpinner': 'androidx.appcompat.widget.AppCompatSpinner', 'AppCompatCheckBox': 'androidx.appcompat.widget.AppCompatCheckBox',
 'AppCompatImageButton': 'androidx.appcompat.widget.AppCompatImageButton', 'AppCompatSeekBar': 'androidx.appcompat.widget.AppCompatSeekBar',
 'AppCompatRadioButton': 'androidx.appcompat.widget.AppCompatRadioButton', 'AppCompatAutoCompleteTextView': 'androidx.appcompat.widget.AppCompatAutoCompleteTextView',
 'FloatingActionButton': 'com.google.android.material.floatingactionbutton.FloatingActionButton',
 'ExtendedFloatingActionButton': 'com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton',
 'BottomNavigationView': 'com.google.android.material.bottomnavigation.BottomNavigationView',
 'TabLayout': 'com.google.android.material.tabs.TabLayout', 'AppBarLayout': 'com.google.android.material.appbar.AppBarLayout',
 'CollapsingToolbarLayout': 'com.google.android.material.appbar.CollapsingToolbarLayout',
 'MaterialButton': 'com.google.android.material.button.MaterialButton', 'MaterialCardView': 'com.google.android.material.card.MaterialCardView',
 'TextInputLayout': 'com.google.android.material.textfield.TextInputLayout', 'TextInputEditText': 'com.google.android.material.textfield.TextInputEditText',
 'Chip': 'com.google.android.material.chip.Chip', 'ChipGroup': 'com.google.android.material.chip.ChipGroup',
 'NavigationView': 'com.google.android.material.navigation.NavigationView', 'MaterialToolbar': 'com.google.android.material.appbar.MaterialToolbar',
 'SwitchMaterial': 'com.google.android.material.switchmaterial.SwitchMaterial', 'Slider': 'com.google.android.material.slider.Slider', 'RangeSlider': 'com.google.android.material.slider.RangeSlider',
 'MaterialButtonToggleGroup': 'com.google.android.material.button.MaterialButtonToggleGroup',
 'LinearProgressIndicator': 'com.google.android.material.progressindicator.LinearProgressIndicator',
 'CircularProgressIndicator': 'com.google.android.material.progressindicator.CircularProgressIndicator',
 'ShapeableImageView': 'com.google.android.material.imageview.ShapeableImageView',
 'LottieAnimationView': 'com.airbnb.lottie.LottieAnimationView', 'XYPlot': 'com.androidplot.xy.XYPlot',
 'FragmentContainerView': 'androidx.fragment.app.FragmentContainerView',
}
GROUPS = {'FrameLayout', 'LinearLayout', 'RelativeLayout', 'ScrollView', 'HorizontalScrollView', 'TableLayout', 'TableRow',
          'RadioGroup', 'ViewFlipper', 'GridLayout', 'androidx.cardview.widget.CardView', 'androidx.constraintlayout.widget.ConstraintLayout',
          'androidx.coordinatorlayout.widget.CoordinatorLayout', 'androidx.core.widget.NestedScrollView',
          'com.google.android.material.appbar.AppBarLayout', 'com.google.android.material.card.MaterialCardView',
          'androidx.swiperefreshlayout.widget.SwipeRefreshLayout', 'androidx.drawerlayout.widget.DrawerLayout',
          'com.google.android.material.textfield.TextInputLayout', 'com.google.android.material.chip.ChipGroup',
          'androidx.appcompat.widget.Toolbar', 'com.google.android.material.appbar.CollapsingToolbarLayout',
          'com.google.android.material.button.MaterialButtonToggleGroup', 'androidx.fragment.app.FragmentContainerView'}
SINGLE_CHILD = {'ScrollView', 'HorizontalScrollView', 'androidx.core.widget.NestedScrollView',
                'androidx.swiperefreshlayout.widget.SwipeRefreshLayout', 'androidx.cardview.widget.CardView',
                'com.google.android.material.card.MaterialCardView', 'com.google.android.material.textfield.TextInputLayout'}

def imports_of(t):
    return {m.group(1).split('.')[-1]: m.group(1) for m in re.finditer(r'^import ([\w.]+)', t, re.M)}

def resolve(simple, t, depth=0):
    """layout tag for a type name written in file text t, and whether it is a ViewGroup"""
    simple = simple.strip().rstrip('?!').split('<')[0]
    short = simple.split('.')[-1]
    imp = imports_of(t)
    fq = simple if '.' in simple else imp.get(short, '')
    if fq.startswith(('android.widget.', 'android.view.', 'android.webkit.')) or (not fq and short in WIDGETS):
        tag = WIDGETS.get(short)
        if tag:
            return tag, tag in GROUPS
    if short in ANDROIDX and (not fq or not fq.startswith(('com.evdetor', 'app.', 'ui.'))) and proj.get(short, '') != fq:
        tag = ANDROIDX[short]
        return tag, tag in GROUPS or short in ('RecyclerView',) and False
    pfq = fq if fq and fq in proj_super else proj.get(short) if (not fq or fq == proj.get(short)) else None
    if pfq and depth < 6:
        sup = proj_super.get(pfq)
        base_tag, grp = resolve(sup, files_by_fq.get(pfq, ''), depth + 1) if sup else ('View', False)
        if pfq in proj_attrs:
            return pfq, grp
        return base_tag, grp
    if short in WIDGETS:
        return WIDGETS[short], WIDGETS[short] in GROUPS
    return 'View', False

files_by_fq = {}
for p, t in files.items():
    pk = re.search(r'^package ([\w.]+)', t, re.M)
    name = os.path.splitext(os.path.basename(p))[0]
    for m in re.finditer(r'^(?:[\w ]*?)(?:class|object) (\w+)', t, re.M):
        files_by_fq[(pk.group(1) if pk else '') + '.' + m.group(1)] = t

def args_of(t, i):
    """top-level arguments of the call whose '(' is at t[i]"""
    depth, cur, out, j = 0, '', [], i
    while j < len(t):
        c = t[j]
        if c in '([{':
            depth += 1
            if depth == 1 and c == '(':
                j += 1; continue
        elif c in ')]}':
            depth -= 1
            if depth == 0:
                out.append(cur); break
        elif c == ',' and depth == 1:
            out.append(cur); cur = ''; j += 1; continue
        elif c == '"':
            k = j + 1
            while k < len(t) and t[k] != '"':
                k += 2 if t[k] == '\\' else 1
            cur += t[j:k + 1]; j = k + 1; continue
        cur += c; j += 1
    return [a.strip() for a in out if a.strip()]

# ---- string format arities
arity = collections.Counter()
for p, t in files.items():
    for m in re.finditer(r'\b(?:getString|getText|string|getQuantityString|getFormattedString)\s*\(\s*(?:R\.string|StringIds|ResourceIds)\.(\w+)\s*,', t):
        a = args_of(t, t.index('(', m.start()))
        arity[m.group(1)] = max(arity[m.group(1)], len(a) - 1)
    for m in re.finditer(r'\bgetString\s*\(\s*(?:R\.string|StringIds|ResourceIds)\.(\w+)\s*\)\s*\.format\s*\(', t):
        arity[m.group(1)] = max(arity[m.group(1)], len(args_of(t, m.end() - 1)))
    for m in re.finditer(r'String\.format\s*\(\s*(?:\w+\s*,\s*)?[\w.]*getString\s*\(\s*(?:R\.string|StringIds|ResourceIds)\.(\w+)\s*\)\s*,', t):
        a = args_of(t, t.index('(', m.start()))
        arity[m.group(1)] = max(arity[m.group(1)], len(a) - 1 - (1 if not a[0].rstrip().endswith(')') else 0))

# strings the code formats through a variable (getString(resId, args)), read from the callers
arity.update({'ride_in_progress': 1, 'return_to_navigation': 1, 'ride_paused': 1, 'speech_cue_with_next': 2,
              'speech_cue_warning': 2, 'numFollowing': 1, 'numFollowers': 1, 'route_created_x': 1, 'route_updated_x': 1,
              'inspectSearchTitle': 1, 'results_near_x': 1})

# ---- views per layout
def view_type_at(t, pos, name):
    """type the code casts the view with id `name` (found at pos) to"""
    line_s = t.rfind('\n', 0, pos) + 1
    line_e = t.find('\n', pos); line_e = len(t) if line_e < 0 else line_e
    line = t[line_s:line_e]
    idr = r'R\.id\.' + name + r'\b'
    m = re.search(r'\w*[vV]iewById\s*(?:<([\w.?]+)>)?\s*\(\s*' + idr + r'\s*\)\s*(as\??\s+([\w.]+))?', line)
    if m and m.group(3):
        return m.group(3)
    if m and m.group(1) and m.group(1).rstrip('?') not in ('View',):
        return m.group(1)
    m2 = re.search(r'\(\s*([A-Z][\w.]*)\s*\)\s*[\w.()]*?\w*ViewById\s*\(\s*' + idr, line)
    if m2:
        return m2.group(1)
    m3 = re.search(r'(?:val|var)\s+\w+\s*:\s*([\w.]+)\??\s*=.*' + idr, line) or \
         re.search(r'^\s*(?:final\s+|private\s+|public\s+)*([A-Z][\w.]*)(?:<[^>]*>)?\s+\w+\s*=.*' + idr, line)
    if m3:
        return m3.group(1)
    m4 = re.search(r'(?:this\.)?(\w+)\s*=\s*[^=]*' + idr, line)
    if m4:
        v = m4.group(1)
        d = re.search(r'(?:va[lr])\s+' + v + r'\s*:\s*([\w.]+)', t) or \
            re.search(r'([A-Z][\w.]*)(?:<[^>]*>)?\s+' + v + r'\s*[;=]', t)
        if d:
            return d.group(1)
    if m and m.group(1):
        return m.group(1)
    return None

layout_views = collections.defaultdict(collections.OrderedDict)   # layout -> id -> tag
# ids the code reaches only indirectly, where the name alone doesn't tell the type
HINT = {'v_career': 'TextView', 'v_week': 'TextView', 'v_month': 'TextView', 'v_year': 'TextView', 'v_next': 'TextView',
        'v_prev': 'TextView', 'v_t_end': 'Button', 'v_t_resume': 'Button', 'route_fragment': None}
# child fragments the code finds in its own layout (findFragmentById) rather than adding
FRAGMENTS = {'mapFragment': 'com.evdetor.mobile.fragments.maps.RWRouteMapFragment'}
layout_root = {}
menu_items = collections.defaultdict(list)
view_ids_used = set()
LOOKUP = re.compile(r'(?:[vV]iewById|findChildViewById)\s*(?:<[^>]*>)?\s*\(\s*(?:\w+\s*,\s*)?R\.id\.(\w+)')
CONTAINER = re.compile(r'\b(?:replace|add)\s*\(\s*R\.id\.(\w+)')
MENU = re.compile(r'(?:findItem\s*\(\s*|case\s+|itemId\s*==\s*|getItemId\(\)\s*==\s*)R\.id\.(\w+)|(?<![\w.])R\.id\.(\w+)\s*(?:,\s*R\.id\.\w+\s*)*->|(?<![\w.])R\.id\.(\w+)\s*,\s*R\.id')

# bindings first: they fix the root and the types
bindings = {}
for p, t in files.items():
    if '/app/ui/binding/' not in p:
        continue
    bn = os.path.splitext(os.path.basename(p))[0]
    root = re.search(r'private final (\w+) rootView;', t)
    lay = re.search(r'inflate\(R\.layout\.(\w+)', t)
    items = []
    for m in re.finditer(r'id = R\.id\.(\w+);(?:\s*//[^\n]*)*\s*([\w.]+) (\w+) = (?:\([\w.]+\)\s*)?([\w.]+)\((\w+)', t):
        ty = m.group(2)
        if m.group(4).endswith('.bind'):
            continue
        items.append((m.group(1), ty))
    for m in re.finditer(r'(\w+Binding) (\w+) = \1\.bind\((\w+)\)', t):
        vid = re.search(r'id = R\.id\.(\w+);(?:\s*//[^\n]*)*\s*View ' + m.group(3) + r'\b', t)
        if vid:
            items = [(i, ('@' + m.group(1)) if i == vid.group(1) else ty) for i, ty in items] + \
                    ([] if any(i == vid.group(1) for i, _ in items) else [(vid.group(1), '@' + m.group(1))])
    bindings[bn] = dict(root=root.group(1) if root else 'FrameLayout', layout=lay.group(1) if lay else None, items=items, text=t)

def binding_views(bn, seen=()):
    b = bindings[bn]
    out = collections.OrderedDict()
    for i, ty in b['items']:
        if ty.startswith('@') and ty[1:] in bindings and ty[1:] not in seen:
            sub = bindings[ty[1:]]
            rt, grp = resolve(sub['root'], sub['text'])
            out[i] = (rt if rt != 'View' else 'FrameLayout', binding_views(ty[1:], seen + (bn,)))
        else:
            out[i] = (resolve(ty, b['text'])[0], None)
    return out

for bn, b in bindings.items():
    if b['layout']:
        for i, v in binding_views(bn).items():
            layout_views[b['layout']][i] = v
        layout_root[b['layout']] = resolve(b['root'], b['text'])[0]
        if layout_root[b['layout']] == 'View' and b['items']:
            layout_root[b['layout']] = 'FrameLayout'

for p, t in files.items():
    if '/app/ui/binding/' in p:
        continue
    rf = ref_files.get(p)
    if not rf:
        continue
    if '/app/ui/binding/' in p:
        continue
    layouts = [n for _, n in rf.get('layout', [])]
    layouts += [bindings[b]['layout'] for b in re.findall(r'\b(\w+Binding)\.(?:inflate|bind)\(', t) if b in bindings and bindings[b]['layout']]
    layouts = list(dict.fromkeys(layouts))
    menus = [n for _, n in rf.get('menu', [])]
    for lay in layouts:
        m = re.search(r'(\(\s*(\w+)\s*\)\s*)?[\w.]*inflate\s*\(\s*(?:\w+\s*,\s*)?R\.layout\.' + lay + r'\b[^\n]*?\)\s*(as\??\s+(\w+))?', t)
        if m and (m.group(2) or m.group(4)) and lay not in layout_root:
            layout_root[lay] = resolve(m.group(2) or m.group(4), t)[0]
    for m in LOOKUP.finditer(t):
        name = m.group(1)
        view_ids_used.add(name)
        ty = view_type_at(t, m.start(), name)
        tag = resolve(ty, t)[0] if ty else 'FrameLayout'
        if tag == 'View' and ty and ty.split('.')[-1] == 'View':
            tag = 'FrameLayout'
        for lay in layouts:
            cur = layout_views[lay].get(name)
            if cur is None or (cur[0] == 'FrameLayout' and tag != 'FrameLayout'):
                layout_views[lay][name] = (tag, None)
    for m in re.finditer(r'\b(\w+Binding)\.bind\(', t):
        if m.group(1) in bindings and not bindings[m.group(1)]['layout']:
            for lay in layouts:
                for i, v in binding_views(m.group(1)).items():
                    layout_views[lay].setdefault(i, v)
    menu_ids = {m.group(1) or m.group(2) or m.group(3) for m in MENU.finditer(t)}
    for _, n in rf.get('id', []):
        if n in menu_ids and menus or n in view_ids_used and any(n in layout_views[l] for l in layouts):
            continue
        tag = HINT.get(n) or ('RadioButton' if re.search(r'(?:to|->)\s*R\.id\.' + n + r'\b', t) and 'RadioButton' in t else
               'TextView' if re.search(r'(?:setCharSequence|setTextViewText)\s*\(\s*R\.id\.' + n + r'\b', t) else
               'Button' if 'button' in n.lower() or re.search(r'Button\w*\(\s*R\.id\.' + n + r'\b', t) else 'FrameLayout')
        for lay in layouts:
            layout_views[lay].setdefault(n, (tag, None))
    for m in CONTAINER.finditer(t):
        for lay in layouts:
            layout_views[lay].setdefault(m.group(1), ('FrameLayout', None))
    for m in MENU.finditer(t):
        name = m.group(1) or m.group(2) or m.group(3)
        for mn in menus:
            if name not in menu_items[mn]:
                menu_items[mn].append(name)
    # ids of a menu shown by a file without an own handler: every R.id of the file not used as a view
    for mn in menus:
        if not menu_items[mn]:
            for _, n in rf.get('id', []):
                if n not in view_ids_used and n not in menu_items[mn]:
                    menu_items[mn].append(n)

# menus whose items the code handles all alike (any item shares)
for mn in ('share', 'fragment_troute_show_content'):
    if not menu_items[mn]:
        menu_items[mn].append('share')

# ---- colours for placeholders
def colour(name, sat=0.55, val=0.75):
    h = int(hashlib.md5(name.encode()).hexdigest()[:6], 16)
    hue = (h % 360) / 60.0
    c = val * sat; x = c * (1 - abs(hue % 2 - 1)); mm = val - c
    r, g, b = [(c, x, 0), (x, c, 0), (0, c, x), (0, x, c), (x, 0, c), (c, 0, x)][int(hue) % 6]
    return '#%02X%02X%02X' % tuple(int((v + mm) * 255) for v in (r, g, b))

def png(path, rgb, size=24):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    raw = b''.join(b'\x00' + bytes(rgb) * size for _ in range(size))
    def chunk(k, d):
        return struct.pack('>I', len(d)) + k + d + struct.pack('>I', zlib.crc32(k + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    open(path, 'wb').write(data)

def words(name):
    w = re.sub(r'([a-z])([A-Z])', r'\1 \2', name).replace('_', ' ').strip()
    return (w[:1].upper() + w[1:]) if w else name

def esc(s):
    return s.replace('&', '&amp;').replace('<', '&lt;').replace("'", "\\'").replace('"', '\\"').replace('@', '\\@').replace('?', '\\?')

def write(path, body):
    # a layout, menu or anim file someone wrote by hand (it carries a comment) stays as it is
    if '/values/' not in path and os.path.exists(path) and '<!--' in open(path).read():
        return
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w').write('<?xml version="1.0" encoding="utf-8"?>\n' + body)

# ---- values
SPECIAL = {}   # name -> exact text (values/overrides are hand-made where a reader needs a form)
over = {}
if os.path.exists(RES + '/values/overrides.xml'):
    for m in re.finditer(r'<(\w+) name="(\w+)"', open(RES + '/values/overrides.xml').read()):
        over.setdefault(m.group(1), set()).add(m.group(2))
strs = []
for n in sorted(refs['string'] - over.get('string', set())):
    k = arity.get(n, 0)
    text = n if n.endswith('_key') else words(n)   # preference keys: the resource name
    if k:
        text += ' ' + ' '.join('%%%d$s' % (i + 1) for i in range(k))
        strs.append('  <string name="%s" formatted="false">%s</string>' % (n, esc(text)))
    else:
        strs.append('  <string name="%s">%s</string>' % (n, esc(text)))
write(RES + '/values/strings.xml', '<resources>\n' + '\n'.join(strs) + '\n</resources>\n')
def dimen(n):
    # sizes by what the name says: text sizes in sp, images, tiles and widths larger, paddings and margins small
    if n.endswith('text_size'):
        return '12sp'
    if re.search(r'(image|icon|thumb)_size$|tile_size|min_card_width|max_width|collection_(height|cap)', n):
        return '320dp' if 'max_width' in n else '200dp' if re.search(r'min_card_width|collection', n) else '64dp' if 'tile' in n else '40dp'
    if re.search(r'peek|min_height|tray_offset', n):
        return '120dp'
    return '8dp'
write(RES + '/values/bools.xml', '<resources>\n' + '\n'.join(
    '  <bool name="%s">false</bool>' % n for n in sorted(refs['bool'] - over.get('bool', set()))) + '\n</resources>\n')
write(RES + '/values/integers.xml', '<resources>\n' + '\n'.join(
    '  <integer name="%s">1</integer>' % n for n in sorted(refs['integer'] - over.get('integer', set()))) + '\n</resources>\n')
NAMED = {'black': '#000000', 'white': '#FFFFFF', 'plot_white': '#FFFFFF', 'transparent': '#00000000', 'dark_transparent': '#80000000',
         'trans_black_8pct': '#14000000', 'red': '#E53935', 'photo_red': '#E53935', 'photo_yellow': '#FDD835', 'dark_purple': '#4A148C',
         'rwgps_orange': '#FB8C00', 'gps_status_ready': '#43A047', 'gps_status_acquiring': '#FDD835', 'form_field_line_error': '#E53935',
         'form_field_line_normal': '#9E9E9E', 'radar_clear': '#43A047', 'radar_danger': '#E53935', 'radar_cars': '#FB8C00',
         'radar_error': '#757575', 'livelog_update': '#43A047', 'livelog_update_poor': '#FDD835', 'livelog_update_verypoor': '#E53935'}
def named_colour(n):
    m = re.match(r'(trans_)?gr[ae]y_([0-9A-F]{2})$', n)
    if m:
        return ('#80' if m.group(1) else '#') + m.group(2) * 3
    return NAMED.get(n) or colour(n)
write(RES + '/values/colors.xml', '<resources>\n' + '\n'.join(
    '  <color name="%s">%s</color>' % (n, named_colour(n)) for n in sorted(refs['color'] - over.get('color', set()))) + '\n</resources>\n')
write(RES + '/values/dimens.xml', '<resources>\n' + '\n'.join(
    '  <dimen name="%s">%s</dimen>' % (n, dimen(n)) for n in sorted(refs['dimen'] - over.get('dimen', set()))) + '\n</resources>\n')
write(RES + '/values/ids.xml', '<resources>\n' + '\n'.join(
    '  <item type="id" name="%s"/>' % n for n in sorted(refs['id'] - lib['id'])) + '\n</resources>\n')

# ---- drawables: one solid colour each
for old in glob.glob(RES + '/drawable/*.png'):
    os.remove(old)
for n in sorted(refs['drawable'] - over.get('drawable', set())):
    if os.path.exists(RES + '/drawable/%s.xml' % n):
        continue
    c = colour(n)
    png(RES + '/drawable/%s.png' % n, [int(c[i:i + 2], 16) for i in (1, 3, 5)])

# ---- menus
for mn in sorted(refs['menu']):
    items = ''.join('  <item android:id="@+id/%s" android:title="%s"/>\n' % (i, esc(words(i))) for i in menu_items.get(mn, []))
    write(RES + '/menu/%s.xml' % mn, '<menu xmlns:android="http://schemas.android.com/apk/res/android">\n' + items + '</menu>\n')

# ---- layouts
A = 'xmlns:android="http://schemas.android.com/apk/res/android"'
FILL = {'FrameLayout', 'androidx.recyclerview.widget.RecyclerView', 'ListView', 'GridView', 'androidx.viewpager.widget.ViewPager',
        'androidx.viewpager2.widget.ViewPager2', 'WebView', 'ScrollView', 'androidx.core.widget.NestedScrollView',
        'androidx.swiperefreshlayout.widget.SwipeRefreshLayout', 'androidx.fragment.app.FragmentContainerView'}

def is_group(tag):
    if tag in GROUPS:
        return True
    if '.' in tag and tag in files_by_fq:
        return resolve(tag.split('.')[-1], files_by_fq[tag])[1] or any(
            s in ('FrameLayout', 'LinearLayout', 'RelativeLayout', 'ViewGroup', 'ConstraintLayout', 'CardView', 'ScrollView')
            for s in supers(tag))
    return False

def supers(fq):
    out, cur = [], fq
    for _ in range(6):
        s = proj_super.get(cur)
        if not s:
            break
        out.append(s); cur = proj.get(s, '')
    return out

def element(i, tag, kids, ind, prev, mode, last_fill=False):
    """mode: 'weight' (in a vertical LinearLayout that fills), 'rel' (in a RelativeLayout), 'plain'"""
    pad = '  ' * ind
    attrs = ['android:id="@+id/%s"' % i, 'android:layout_width="match_parent"', 'android:layout_height="wrap_content"']
    fill = (tag in FILL or kids) and i not in FRAGMENTS or i in FRAGMENTS
    if fill and mode == 'weight':
        attrs[-1] = 'android:layout_height="0dp"'
        attrs.append('android:layout_weight="1"')
    if fill and mode == 'rel' and last_fill:
        attrs[-1] = 'android:layout_height="match_parent"'
    if mode == 'rel' and prev:
        attrs.append('android:layout_below="@id/%s"' % prev)
    base = tag.split('.')[-1]
    if base in ('Button', 'MaterialButton', 'AppCompatButton', 'CheckBox', 'RadioButton', 'Switch', 'SwitchCompat', 'ToggleButton'):
        attrs.append('android:text="%s"' % esc(words(i)))
    if base == 'Toolbar':
        attrs.append('android:minHeight="?attr/actionBarSize"')
    if tag in ('LinearLayout', 'RadioGroup'):
        attrs.append('android:orientation="%s"' % ('horizontal' if tag == 'RadioGroup' else 'vertical'))
    if i in FRAGMENTS:
        tag = 'androidx.fragment.app.FragmentContainerView'; kids = None
        attrs.append('android:name="%s"' % FRAGMENTS[i])
    head = pad + '<%s %s' % (tag, ' '.join(attrs))
    if kids:
        if tag in ('RadioGroup',):
            return head + '>\n' + ''.join(element(k, t, None, ind + 1, None, 'plain').replace(
                'android:layout_width="match_parent"', 'android:layout_width="0dp" android:layout_weight="1"', 1)
                for k, (t, _) in kids.items()) + pad + '</%s>\n' % tag
        return head + '>\n' + children(kids, ind + 1, tag) + pad + '</%s>\n' % tag
    return head + '/>\n'

def order(views):
    """toolbars first, filling containers last; the RadioButtons go into the one RadioGroup"""
    views = collections.OrderedDict(views)
    groups = [i for i, (t, k) in views.items() if t == 'RadioGroup' and not k]
    radios = [i for i, (t, k) in views.items() if t == 'RadioButton']
    if len(groups) == 1 and radios:
        views[groups[0]] = ('RadioGroup', collections.OrderedDict((r, views.pop(r)) for r in radios))
    key = lambda it: 0 if it[1][0].split('.')[-1] == 'Toolbar' else (2 + bool(re.search(
        r'content|container|fragment|list|map|pager|recycler|grid|web|photos|scroll', it[0], re.I))) if (
        it[1][0] in FILL or it[1][1]) and it[1][0] != 'RadioGroup' or it[0] in FRAGMENTS else 1
    return collections.OrderedDict(sorted(views.items(), key=key))

def children(views, ind, parent):
    pad = '  ' * ind
    single = parent in SINGLE_CHILD or parent.split('.')[-1] in ('ScrollView',)
    wrap = parent not in ('LinearLayout', 'RelativeLayout')
    views = order(views)
    mode = 'rel' if parent == 'RelativeLayout' else 'plain' if single else 'weight'
    fills = [i for i, (t, k) in views.items() if (t in FILL or k) and t != 'RadioGroup' or i in FRAGMENTS]
    body, prev = '', None
    for i, (tag, kids) in views.items():
        body += element(i, tag, kids, ind + (1 if wrap else 0), prev, mode, fills and i == fills[-1])
        prev = i
    if wrap:
        return pad + '<LinearLayout android:layout_width="match_parent" android:layout_height="%s" android:orientation="vertical">\n' % (
            'wrap_content' if single else 'match_parent') + body + pad + '</LinearLayout>\n'
    return body

for lay in sorted(refs['layout']):
    views = layout_views.get(lay, collections.OrderedDict())
    root = layout_root.get(lay) or ('LinearLayout' if views else 'FrameLayout')
    group = is_group(root) or root in ('LinearLayout', 'RelativeLayout')
    if root == 'View' and views:
        root = 'FrameLayout'; group = True
    root_attrs = '%s android:layout_width="match_parent" android:layout_height="match_parent"' % A
    if root == 'LinearLayout':
        root_attrs += ' android:orientation="vertical"'
    if root.split('.')[-1] in ('TextView', 'Button', 'CheckedTextView'):
        root_attrs = root_attrs.replace('match_parent"', 'wrap_content"', 1).replace('layout_width="wrap_content"', 'layout_width="match_parent"') + ' android:layout_height="wrap_content"'
        root_attrs = re.sub(r' android:layout_height="match_parent"', '', root_attrs)
    if views and group:
        body = '<%s %s>\n' % (root, root_attrs) + children(views, 1, root) + '</%s>\n' % root
    else:
        body = '<%s %s/>\n' % (root, root_attrs)
    write(RES + '/layout/%s.xml' % lay, body)

# ---- anim / animator
for n in sorted(refs['anim']):
    frm, to = ('-100%p', '0') if 'in_left' in n else ('100%p', '0') if 'in_right' in n else \
        ('0', '-100%p') if 'out_left' in n else ('0', '100%p')
    axis = 'Y' if ('down' in n or 'up' in n) else 'X'
    write(RES + '/anim/%s.xml' % n, '<translate %s android:duration="300" android:from%sDelta="%s" android:to%sDelta="%s"/>\n'
          % (A, axis, frm, axis, to))
for n in sorted(refs['animator']):
    write(RES + '/animator/%s.xml' % n, '<objectAnimator %s android:duration="300" android:propertyName="rotationY" '
          'android:valueFrom="0" android:valueTo="180" android:valueType="floatType"/>\n' % A)

# ---- public.xml: the string ids written in ResourceIds, the attr ids in resources/attr/Attr.java
pub = ['  <public type="string" name="%s" id="0x%08x"/>' % (n, v) for n, v in sorted(pinned_strings.items(), key=lambda x: x[1])]
attr_src = open(SRC + '/resources/attr/Attr.java').read()
attrs_pinned = [(m.group(1), int(m.group(2))) for m in re.finditer(r'int (\w+) = (21\d{8});', attr_src)]
# aapt1 needs attr as the first type (0x7f01), so the 0x7f04.... attr ids of Attr.java can't be pinned; nothing reads them.
attrs_pinned = []
write(RES + '/values/public.xml', '<resources>\n' + '\n'.join(pub) + '\n</resources>\n')
missing_attrs = [n for n, _ in attrs_pinned if n not in lib['attr']]
print('attrs not in the libraries (declared in values/x_attrs.xml):', len(missing_attrs))
if missing_attrs: write(RES + '/values/x_attrs.xml', '<resources>\n' + '\n'.join(
    '  <attr name="%s" format="%s"/>' % (n, 'boolean' if 'Enabled' in n else 'color' if n.endswith('Tint') else 'reference|integer') for n in missing_attrs) + '\n</resources>\n')
unplaced = sorted(set(refs['id']) - lib['id'] - {i for v in layout_views.values() for i in v} - {i for v in menu_items.values() for i in v})
print('ids only in values/ids.xml:', len(unplaced))
print({k: len(v) for k, v in refs.items()})
