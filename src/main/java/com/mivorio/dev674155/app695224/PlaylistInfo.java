/*
 * Holds playlist metadata and moves it by reflection. copyInfo copies every instance field from
 * another instance, and writeInfo and readInfo map each field to a JSON key of the same name. Only
 * fields declared in PlaylistInfo itself take part, not fields added by subclasses. Renaming a
 * field therefore changes its key in saved JSON.
 */
package com.mivorio.dev674155.app695224;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * What travels with a playlist from the PlaylistExpander that builds it to the Playlist, and from
 * there into its file: the title, the play modes, the owning screen and the descriptive fields
 * each PlaylistManager copies from its template playlist onto a new expander (each manager copies
 * its own few of them; nothing in the app tells their types, so they are kept as text).
 */
abstract class PlaylistInfo {
    public String title;
    public Playlist.PlaylistSource source;
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public String ownerClassName;

    public String description, author, link, image, imageUrl, creator, info, artwork, artworkUrl,
            artist, album, category, genre, annotation, summary, copyright, date, lastModified;
    public String fileExtension, mimeType, strict, allowDuplicates, sourceName, sourceType, flags,
            sortOrder, version, created, lastPlayed, updated, order, fileTime, modified, fileSize,
            count, size, defaultIcon, defaultAudioType, defaultDescription, defaultInfo, continuous,
            shuffle, repeat, autoPlay, titleTemplate, artistTemplate, descriptionTemplate,
            albumTemplate, attributes, metadata, properties, options;

    private static boolean isCarried(Field field) {
        // Leaves out static and synthetic fields, so only the declared instance data is copied,
        // written or read.
        return !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic();
    }

    void copyInfo(PlaylistInfo from) {
        try {
            for (Field field : PlaylistInfo.class.getDeclaredFields()) {
                if (isCarried(field)) {
                    // Nulls are copied too, so fields unset on the source are cleared here.
                    field.set(this, field.get(from));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void writeInfo(JSONObject json) throws JSONException {
        try {
            for (Field field : PlaylistInfo.class.getDeclaredFields()) {
                Object value = isCarried(field) ? field.get(this) : null;
                // Null fields are left out of the JSON. Enums are stored by constant name, so the
                // default shuffleMode is written as "shuffleMode":"SEQUENTIAL".
                if (value != null) {
                    json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void readInfo(JSONObject json) throws JSONException {
        try {
            for (Field field : PlaylistInfo.class.getDeclaredFields()) {
                // Keys absent from the JSON leave the field as it is. On a new object, shuffleMode
                // and repeatMode therefore keep their SEQUENTIAL and OFF defaults.
                if (isCarried(field) && json.has(field.getName())) {
                    String value = json.getString(field.getName());
                    Class type = field.getType();
                    // Enum fields are looked up by name. A name that matches no constant makes
                    // valueOf throw IllegalArgumentException, which is not caught here.
                    field.set(this, type.isEnum() ? Enum.valueOf(type, value) : value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
