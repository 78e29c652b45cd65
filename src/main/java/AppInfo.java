// What the MIDlet's application properties (JAD/manifest) say about this copy of the game:
// the key its profile is bound to, the id put into every SMS, the gallery's entries and the web links.
final class AppInfo {
    // key saved with the profile (record store "aow212")
    int keyCode;
    // link opened from screen 3 when Features.isEnabled()
    String extraUrl;
    private MainCanvas game;

    AppInfo(MainCanvas game) {
        this.game = game;
        extraUrl = game.midlet.getAppProperty("AoW-Extra-Url");
    }

    // Puts this copy's key into keyCode and tells whether key is that key. loadMain resets the profile
    // when the saved key is not; a copy without the AoW-Key property has key 0.
    boolean applyKey(int key) {
        String text = game.midlet.getAppProperty("AoW-Key");
        keyCode = text == null ? 0 : text.hashCode();
        return key == keyCode;
    }

    // [0] the MIDlet's version, [1] the id sent in every licence, cash and score SMS
    String[] getInfo() {
        String id = game.midlet.getAppProperty("AoW-Partner");
        return new String[] { game.midlet.getAppProperty("MIDlet-Version"), id == null ? "0" : id };
    }

    // The gallery: for picture n (image "/r" + 2 digits of n) the property "AoW-Picture-" + n holds
    // "title|note|SMS text"; the entries are read until the first missing number. null when there is none.
    String[] readLabels() {
        int count = 0;
        while (game.midlet.getAppProperty("AoW-Picture-" + count) != null) {
            count++;
        }
        if (count == 0) {
            return null;
        }
        String[] labels = new String[count * 3];
        for (int i = 0; i < count; i++) {
            String entry = game.midlet.getAppProperty("AoW-Picture-" + i);
            for (int part = 0; part < 3; part++) {
                int end = part < 2 ? entry.indexOf('|') : -1;
                labels[i * 3 + part] = (end < 0 ? entry : entry.substring(0, end)).trim();
                entry = end < 0 ? "" : entry.substring(end + 1);
            }
        }
        return labels;
    }

    // The page opened instead of the gallery when there are no pictures.
    String getLinkUrl() {
        return game.midlet.getAppProperty("AoW-Link-Url");
    }
}
