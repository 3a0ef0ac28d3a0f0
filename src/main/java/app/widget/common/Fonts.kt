package app.widget.common

/**
 * The fonts in assets ("<name>.ttf"), in the order of the settings screen's list, and the time's
 * text size for each at scale 1. The stored font's place in [Font] indexes both.
 */
object Fonts {
    /**
     * A font's place here is its index in the settings list. Index 11 is GARA, which SettingsTest
     * picks by position.
     */
    @JvmField
    val Font = arrayOf("akaFrivolity", "antibiotech", "argor_brujsh_scaqh", "arial", "bajareczka_Shadow",
            "Bernardo Moda contrast", "ComicSans", "DirtyDung", "fs_blok", "Gaelle307", "game_font_7", "GARA",
            "gotharctica", "gotharctica3d", "HATTEN", "Hells Kittchen Devil God", "Ikusuteito", "mary_jane",
            "Nerwus", "neuropol", "Nokian", "Promocyja", "Ribbons-and-banners", "strenuous", "vademecum")

    /**
     * Every font starts at 100; change one entry to size that font's time on its own.
     */
    @JvmField
    val FontSize = IntArray(Font.size) { 100 }
}
