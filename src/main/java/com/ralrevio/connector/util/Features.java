/*
 * Switches optional features on from security keys and answers whether firmware checks and
 * upgrades are allowed for a product type. Each Type stores the two 64-bit halves of a UUID.
 * enable parses a key as a UUID and adds the first Type whose halves both match to a static
 * EnumSet, which nothing in the class removes from. isEnabled counts a type as on when it is on by
 * default or has been enabled. The product queries combine those flags with a fixed list of
 * supported products.
 */
package com.ralrevio.connector.util;

import android.os.Build;

import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import logging.Logger2;

/**
 * Used to selectively enable features by security key.
 */
public class Features {
    public enum Type {
        ADMIN_CONFIRMED_CONNECTION(-1103833908732997767L, -8710451073919780998L),
        CAPABILITY_ACTIVITY_CALIBRATION(3761145933074091707L, -8189751482489104807L),
        CAPABILITY_ACTIVITY_DOWNLOAD(-7305784984221300057L, -6277331563546454725L),
        CAPABILITY_RUN_CALIBRATION(-7255573812032485650L, -4825717056596255343L),
        DISABLE_GOOGLE_ANALYTICS(-5709156915969241137L, -7158794016689482770L),
        FIRMWARE_CHECK_BOISE(-5200240040847194946L, -7589426694826824729L, true),
        FIRMWARE_CHECK_ECHO(-8700678627895980936L, -8298329280379210159L, true),
        FIRMWARE_CHECK_POST_SDK18(-2893291087089415764L, -5417772219284120659L, true),
        FIRMWARE_CHECK_PRE_SDK18(-8337533708643775205L, -5718415662620916654L),
        FIRMWARE_CHECK_STAGES(5071738535393707105L, -7951345257460414717L),
        FIRMWARE_UPGRADE_BOISE(-4973781321757408785L, -5824280677894357784L),
        FIRMWARE_UPGRADE_ECHO(1515615806847141765L, -5075856844903900190L),
        FIRMWARE_UPGRADE_POST_SDK18(2742998735735440036L, -7734123329851310238L),
        FIRMWARE_UPGRADE_PRE_SDK18(-4170584839552348652L, -5897920285843409830L),
        FIRMWARE_UPGRADE_STAGES(1712944628979876766L, -6696989852494188351L),
        ENABLE_SIM_STACK(-3094825951671466142L, -4847762715712822423L);

        /**
         * A cached copy of values(), so enable does not clone a new array on each call.
         */
        public final static Type[] VALUES = values();

        private final long mostSignificantBits;
        private final long leastSignificantBits;
        /**
         * Set true only through the three-argument constructor; the two-argument one leaves the
         * type off until a matching key is enabled.
         */
        private final boolean enabledByDefault;

        private Type(long mostSignificantBits, long leastSignificantBits) {
            this.mostSignificantBits = mostSignificantBits;
            this.leastSignificantBits = leastSignificantBits;
            this.enabledByDefault = false;
        }

        private Type(long mostSignificantBits, long leastSignificantBits, boolean enabledByDefault) {
            this.mostSignificantBits = mostSignificantBits;
            this.leastSignificantBits = leastSignificantBits;
            this.enabledByDefault = enabledByDefault;
        }

        private boolean isEnabledByDefault() {
            return this.enabledByDefault;
        }

        /**
         * A key matches only when both of its halves equal this constant's halves.
         */
        private boolean matches(UUID uuid) {
            return (uuid.getMostSignificantBits() == mostSignificantBits) && (uuid.getLeastSignificantBits() == leastSignificantBits);
        }
    }

    public static boolean enable(String securityKey) {
        try {
            // trim drops surrounding whitespace. A null key, or text that is not a UUID, throws;
            // the exception is caught below and the method returns false.
            UUID uuid = UUID.fromString(securityKey.trim());

            for (Type type : Type.VALUES) {
                if (type.matches(uuid)) {
                    enabledTypes.add(type);
                    log.i("enable", type);
                    // Returning at the first match means one key enables at most one type.
                    // Enabling the same type twice leaves the set unchanged.
                    return true;
                }
            }

            log.d("enable unrecognized key", securityKey);
        } catch (Exception e) {
            log.d("enable", e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    public static boolean isCheckEnabled(ProductType productType) {

        // The SDK level is only logged. The real gate is FIRMWARE_CHECK_POST_SDK18, which is on by
        // default.
        int sdkInt = Build.VERSION.SDK_INT;

        boolean enabled = isEnabled(Type.FIRMWARE_CHECK_POST_SDK18);

        if (!enabled) {
            log.i("isCheckEnabled check not enabled for SDK", sdkInt);
            return false;
        }

        // A listed product passes. The other three product types pass only with their own flag:
        // the ECHO and BOISE check flags are on by default, and STAGES is not.
        if (supportedProducts.contains(productType) ||
                ((productType == ProductType.MAGELLAN_ECHO) && isEnabled(Type.FIRMWARE_CHECK_ECHO)) ||
                ((productType == ProductType.MAGELLAN_BOISE) && isEnabled(Type.FIRMWARE_CHECK_BOISE)) ||
                ((productType == ProductType.STAGES_POWER) && isEnabled(Type.FIRMWARE_CHECK_STAGES))) {
            log.i("isCheckEnabled check enabled for productType", productType);
            return true;
        } else {
            log.i("isCheckEnabled check not enabled for productType", productType);
            return false;
        }
    }

    public static boolean isUpgradeEnabled(ProductType productType) {

        int sdkInt = Build.VERSION.SDK_INT;

        // FIRMWARE_UPGRADE_POST_SDK18 is off by default, so every product gets false here until a
        // key enables it.
        boolean enabled = isEnabled(Type.FIRMWARE_UPGRADE_POST_SDK18);

        if (!enabled) {
            log.i("isUpgradeEnabled upgrade not enabled for SDK", sdkInt);
            return false;
        }

        // Listed products pass. The other three types also need their own upgrade flag, and all of
        // those are off by default.
        if (supportedProducts.contains(productType) ||
                ((productType == ProductType.MAGELLAN_ECHO) && isEnabled(Type.FIRMWARE_UPGRADE_ECHO)) ||
                ((productType == ProductType.MAGELLAN_BOISE) && isEnabled(Type.FIRMWARE_UPGRADE_BOISE)) ||
                ((productType == ProductType.STAGES_POWER) && isEnabled(Type.FIRMWARE_UPGRADE_STAGES))) {
            log.i("isUpgradeEnabled upgrade enabled for productType", productType);
            return true;
        } else {
            log.i("isUpgradeEnabled upgrade not enabled for productType", productType);
            return false;
        }
    }

    public static boolean isEnabled(Type type) {
        return type.isEnabledByDefault() || enabledTypes.contains(type);
    }

    /**
     * A fixed-size list from Arrays.asList, filled once in the static block below.
     */
    private final static List<ProductType> supportedProducts;
    /**
     * Shared by all callers; only enable adds to it.
     */
    private final static EnumSet<Type> enabledTypes = EnumSet.noneOf(Type.class);
    private final static Logger2 log = new Logger2("Features");

    static {
        // Add products we like to update

        supportedProducts = Arrays.asList(ProductType.WAHOO_BLUEHR,
                ProductType.WAHOO_BLUESC,
                ProductType.WAHOO_KICKR,
                ProductType.WAHOO_RFLKT,
                ProductType.WAHOO_RFLKT_PLUS,
                ProductType.WAHOO_RPM,
                ProductType.WAHOO_TICKR,
                ProductType.WAHOO_TICKR_RUN,
                ProductType.WAHOO_TICKR_X);
    }
}
