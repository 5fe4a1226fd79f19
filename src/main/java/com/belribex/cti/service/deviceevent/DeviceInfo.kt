/*
 * Describes one registered device by a contact-style id, whose push token DeviceInfoKt parses, and
 * a user-agent style name, from which it derives a short display label. The label getter first
 * checks the name against a fixed set of regexes and case-insensitive prefixes and returns an
 * empty label for anything else. For accepted names it picks a product label by keyword, in a
 * fixed order, or by splitting the name on spaces and reading fixed positions.
 */
package com.belribex.cti.service.deviceevent

data class DeviceInfo(val id: String, val name: String) {
    companion object{
        const val BELRIBEX_ANDROID = "Belribex Android"
        const val BELRIBEX_IOS = "Belribex iOS"
        const val ZERO_DISTANCE = "Zero Distance"
        const val WP490GR4 = "WP490GR4"
        const val W_AIR = "W-AIR"
        const val WAIR = "WAIR"
        const val HS = "HS"
        const val WP480GR4 = "WP480GR4"
        const val START = "Start"
        const val FORCE_PRO = "ForcePro"
        const val WORKFORCE = "WorkForce"
        const val WELCOMECONSOLE = "WelcomeConsole"
        const val WEB = "Web"

        /**
         * Prefix of the fifth space-separated name field that marks a W-AIR unit as the HS
         * variant.
         */
        const val MAC_HS_VALIDATION = "02:E6:90:"
    }

    /**
     * Recomputed, regexes included, on every read; an empty result means the device is
     * unrecognised, and groupDevicesByWebAndNotWeb drops such devices.
     */
    val userFriendlyName: String
        get() {
            /*
            * examples
            * 172.20.1.17:34171;br=WP430GR5 1.3.104;pn-tok=setNotification;pn-provider=rest
            * 172.20.1.17:39492;br=WP480GR4 1.2.18;pn-tok=;pn-provider=rest
            * 172.20.1.17:63281;br=WP480GR5 1.3.104;c=linphone;pn-tok=setNotification;pn-provider=rest
            * 172.20.1.17:63282;br=WP480GR5 1.3.104;c=linphone;pn-tok=setNotification;pn-provider=rest
            * 172.20.1.36:58598;br=WP490GR4 1.1.37;pn-tok=setNotification;pn-provider=rest
            * 172.20.1.36:0;br=Belribex W-AIR 1.2.18/02:E6:90:03:66:C0;pn-tok=setNotification;pn-provider=rest
            * 192.168.1.60:56091;br=Belribex W-AIR/WAIR1E/1.1.16/7C:39:9B:13:03;pn-tok=setNotification;pn-provider=rest
            * 192.168.1.60:56581;br=Belribex W-AIR 1.0.26;pn-tok=setNotification;pn-provider=rest
            * 192.168.1.60:56587;br=Belribex W-AIR/WDX AIR HS/1.1.5/02:E6:90:00:35:A5;pn-tok=setNotification;pn-provider=rest
            * 172.20.11.26:58598;br=Belribex StartWPR5 1.1.36;pn-tok=setNotification;pn-provider=rest
            * 172.20.11.26:58598;br=Belribex ForceProWPR5 1.1.36;pn-tok=setNotification;pn-provider=rest
            * 192.168.1.2:58598;br=Belribex WorkforceWPR5 1.1.36;pn-tok=setNotification;pn-provider=rest
            * 192.168.1.2:58598;br=Belribex WelcomeConsoleWPR5 1.1.36;pn-tok=setNotification;pn-provider=rest
            * */

            val deviceNameRegex = "^(Belribex (WP\\d+(G)*)(R[0-9]+)* (\\d+.)\\d+).*?$".toRegex()
            // Every pattern, like the one above, needs the name to start with "Belribex ", then a
            // model token, a space and a version of digits, any one character and digits, e.g.
            // "1.3"; the regexes are case-sensitive.
            val deviceNameRegex2 = "^(Belribex (WP\\d+(A|ACG)) (\\d+.)\\d+).*?$".toRegex()
            val deviceNameRegex3 = "^(Belribex (Vision|SuperVision) (\\d+.)\\d+).*?$".toRegex()
            val deviceNameRegex4 = "^(Belribex (W-AIR.*?) (\\d+.)\\d+).*?$".toRegex()
            val deviceNameRegex5 = "^(Belribex (Zero Distance) (\\d+.)\\d+).*?$".toRegex()
            // Android and iOS put a slash, not a space, before the version, e.g. "Belribex
            // Android/5.2".
            val deviceNameRegex6 = "^(Belribex (Android|iOS)/(\\d+.)\\d+).*?$".toRegex()

            return when {
                // A name passing none of these checks, regex or prefix, yields "" whatever it
                // contains.
                name.matches(deviceNameRegex) ||
                        name.matches(deviceNameRegex2) ||
                        name.matches(deviceNameRegex3) ||
                        name.matches(deviceNameRegex4) ||
                        name.matches(deviceNameRegex5) ||
                        name.matches(deviceNameRegex6) ||
                        name.startsWith("Belribex WelcomeConsoleWPR5", true) ||
                        name.startsWith("Belribex WorkforceWPR5", true) ||
                        name.startsWith("Belribex StartWPR5", true) ||
                        name.startsWith("Belribex ForceProWPR5", true) -> {
                    // First match wins, so a name containing both WP490GR4 and another keyword is
                    // labelled WelcomeConsole; Android and iOS names come back unchanged, and any
                    // Zero Distance name is labelled Web, the same test isWebClient uses.
                    when {
                        name.startsWith(BELRIBEX_ANDROID, true) -> name
                        name.startsWith(BELRIBEX_IOS, true) -> name
                        name.contains(ZERO_DISTANCE, true) -> WEB
                        // `or` is the non-short-circuit Boolean infix, so both contains calls run.
                        name.contains(WP490GR4, true) or name.contains(
                            "WelcomeConsoleWPR5",
                            true
                        ) -> {
                            WELCOMECONSOLE
                        }
                        // Matching ignores case, so the whitelisted "Belribex WorkforceWPR5" lands
                        // here despite the different capital.
                        name.contains(WP480GR4, true) or name.contains("WorkForceWPR5", true) -> {
                            WORKFORCE
                        }
                        name.contains("StartWPR5", true) -> {
                            START
                        }
                        name.contains("ForceProWPR5", true) -> {
                            FORCE_PRO
                        }
                        else -> {
                            // Only four- or five-field names get a label from here; e.g. "Belribex
                            // Vision 2.1" has three fields and yields "".
                            val entrySplit = name.split(" ")
                            when {
                                // E.g. "Belribex Vision 2.1 extra" splits into four fields and
                                // yields "Vision".
                                entrySplit.size == 4 -> entrySplit[1] // System name (WP470, WP350, Vision, SuperVision)
                                // E.g. "Belribex W-AIR 1.2 x 02:E6:90:00:35:A5" has five fields,
                                // the second exactly W-AIR and the fifth starting with the HS
                                // prefix, giving "W-AIR HS".
                                entrySplit.size == 5 -> when {
                                    // W-AIR
                                    entrySplit[1].equals(W_AIR, true) -> {
                                        when {
                                            // HS
                                            entrySplit[4].startsWith(
                                                    MAC_HS_VALIDATION,
                                                    true
                                                ) -> "$W_AIR $HS"

                                            // AIR
                                            else -> W_AIR
                                        }
                                    }

                                    // W-AIR
                                    entrySplit[1].startsWith(W_AIR, true) -> {
                                        // E.g. "W-AIR/WAIR1E" splits into two parts and yields
                                        // "WAIR1E"; "W-AIR/HS" yields "W-AIR HS"; a second field
                                        // without a slash yields plain W-AIR; three or more parts
                                        // yield "".
                                        val v = entrySplit[1].split("/")
                                        when {
                                            v.size == 1 -> W_AIR
                                            v.size == 2 -> {
                                                when {
                                                    v[1].startsWith(
                                                        WAIR,
                                                        true
                                                    ) -> v[1]
                                                    else -> "$W_AIR ${v[1]}"
                                                }

                                            }
                                            else -> {
                                                ""
                                            }
                                        }
                                    }
                                    else -> {
                                        ""
                                    }
                                }
                                else -> {
                                    ""
                                }
                            }
                        }
                    }
                }
                else -> ""
            }
        }
}
