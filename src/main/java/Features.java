// Optional features of this build.
final class Features {
    // Whether screen 3 may open appInfo.extraUrl (the AoW-Extra-Url property; nothing opens without it).
    static boolean isEnabled() {
        return true;
    }
}
