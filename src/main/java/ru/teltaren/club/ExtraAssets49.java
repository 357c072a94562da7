/*
 * Adds a fixed list of relative asset paths to a set the caller supplies. The list covers the web
 * front end (HTML pages, scripts, styles, fonts, icons, the service worker and manifest), avatar
 * and onboarding images, and two game bundles with their audio and data files. Nothing is removed
 * from the set, and paths already present stay as they are because Set.add ignores duplicates.
 */
package ru.teltaren.club;

import java.util.Set;

public final class ExtraAssets49 {
    /**
     * The set must be modifiable: an unmodifiable one throws UnsupportedOperationException and a
     * null one throws NullPointerException on the first add. The caller keeps ownership and sees
     * the additions directly.
     */
    public static void install(Set<String> set) {
        // Entries are in plain string order, so avatars/10.svg comes before avatars/2.svg; order
        // has no effect on the resulting set. A path not written in this array, with its exact
        // folder and file name, is not added.
        for (String p : new String[] { "app.css", "app.js", "avatar-catalog.json", "avatars/1.svg", "avatars/10.svg", "avatars/11.svg",
                "avatars/12.svg", "avatars/13.svg", "avatars/14.svg", "avatars/15.svg", "avatars/16.svg",
                "avatars/17.svg", "avatars/18.svg", "avatars/19.svg", "avatars/2.svg", "avatars/20.svg",
                "avatars/21.svg", "avatars/22.svg", "avatars/23.svg", "avatars/24.svg", "avatars/25.svg",
                "avatars/26.svg", "avatars/27.svg", "avatars/28.svg", "avatars/29.svg", "avatars/3.svg",
                "avatars/30.svg", "avatars/31.svg", "avatars/32.svg", "avatars/33.svg", "avatars/34.svg",
                "avatars/35.svg", "avatars/36.svg", "avatars/37.svg", "avatars/38.svg", "avatars/39.svg",
                "avatars/4.svg", "avatars/40.svg", "avatars/41.svg", "avatars/42.svg", "avatars/43.svg",
                "avatars/44.svg", "avatars/45.svg", "avatars/46.svg", "avatars/47.svg", "avatars/48.svg",
                "avatars/49.svg", "avatars/5.svg", "avatars/50.svg", "avatars/51.svg", "avatars/52.svg",
                "avatars/53.svg", "avatars/54.svg", "avatars/55.svg", "avatars/56.svg", "avatars/57.svg",
                "avatars/58.svg", "avatars/59.svg", "avatars/6.svg", "avatars/60.svg", "avatars/61.svg",
                "avatars/62.svg", "avatars/63.svg", "avatars/64.svg", "avatars/65.svg", "avatars/66.svg",
                "avatars/67.svg", "avatars/68.svg", "avatars/69.svg", "avatars/7.svg", "avatars/70.svg",
                "avatars/71.svg", "avatars/72.svg", "avatars/8.svg", "avatars/9.svg", "chat-art081/riders-v1.png",
                "chat-art081/stickers-v1.png", "circle-chain.svg", "club-emblem.png", "club-round.png",
                "community069.css", "editor069.css", "fonts/TolkienCyr-brand.ttf", "fonts/TolkienCyr-editor.ttf",
                "game/engine.mjs", "game/game.js", "game/garage-rock.ogg", "game/index.html", "game/style.css",
                "icons/apple-touch-icon.png", "icons/icon-192.png", "icons/icon-512.png", "icons/maskable-512.png",
                "index.html", "intercom.css", "intercom.js", "livekit-client.umd.min.js", "manifest.webmanifest",
                "media-editor.js", "media-viewer.js", "onboarding49/1.svg", "onboarding49/2.svg", "onboarding49/3.svg",
                "onboarding49/4.svg", "onboarding49/5.svg", "online.css", "portal-next/extra52.css",
                "portal-next/extra52.html", "portal-next/extra52.js", "portal-next/site.css", "portal-next/site.html",
                "portal-next/site.js", "preview53.js", "pwa.js", "rider-call52.wav", "rockgame/assets/bass-v2.png",
                "rockgame/assets/brand.ttf", "rockgame/assets/drums.png", "rockgame/assets/emblem.png",
                "rockgame/assets/lead.png", "rockgame/assets/rhythm.png", "rockgame/assets/vocal.png",
                "rockgame/audio.js", "rockgame/chart.json", "rockgame/community.js", "rockgame/core.js",
                "rockgame/game.js", "rockgame/identity.js", "rockgame/index.html", "rockgame/network.js",
                "rockgame/songs/aria-follow.json", "rockgame/style.css", "sw.js", "vendor/leaflet/leaflet.css",
                "vendor/leaflet/leaflet.js", "video-compress.js", "viewport.js", "voice-chain.svg" })
            set.add(p);
    }
}
