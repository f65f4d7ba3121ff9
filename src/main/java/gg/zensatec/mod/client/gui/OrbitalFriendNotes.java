package gg.zensatec.mod.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Per-account map of friend username (lower-cased) to a private note, kept in a JSON file under
 * the config directory.
 */
public final class OrbitalFriendNotes {
    private static final Gson GSON=new GsonBuilder().setPrettyPrinting().create();
    private static final Type MAP_TYPE=new TypeToken<LinkedHashMap<String,String>>(){}.getType();
    private final Path path; private final Map<String,String> notes=new LinkedHashMap<>(); private boolean unreadable;

    /**
     * A missing, unreadable or malformed file just starts with no notes. Read errors are swallowed
     * so the screen still opens, and a file that could not be read is never written over.
     */
    private OrbitalFriendNotes(Path path){ this.path=path; try{ if(Files.exists(path)){ Map<String,String> loaded=GSON.fromJson(Files.readString(path,StandardCharsets.UTF_8),MAP_TYPE); if(loaded!=null) notes.putAll(loaded); }}catch(Exception ignored){unreadable=true;} }
    // Notes are stored per Minecraft account, keyed by the account's UUID
    public static OrbitalFriendNotes forCurrentAccount(){ var id=Minecraft.getInstance().getGameProfile().id(); Path dir=FabricLoader.getInstance().getConfigDir().resolve("orbital"); return new OrbitalFriendNotes(dir.resolve("friend-notes-"+id+".json")); }
    /**
     * Keys are lower-cased, so lookups ignore case. Unknown or null names give an empty note.
     */
    public String get(String username){ if(username==null)return ""; return notes.getOrDefault(username.toLowerCase(),""); }
    /**
     * Notes are trimmed and cut to 120 characters. A blank result deletes the key instead of
     * storing an empty note. Each change is written to disk at once.
     */
    public void set(String username,String note){ if(username==null||username.isBlank())return; String key=username.toLowerCase(),clean=note==null?"":note.trim(); if(clean.length()>120)clean=clean.substring(0,120); if(clean.isBlank())notes.remove(key); else notes.put(key,clean); persist(); }
    /**
     * The directory is created on demand, and write failures are silently dropped, leaving the
     * in-memory change in place, as is a write over a file that could not be read.
     */
    private void persist(){ if(unreadable)return; try{Files.createDirectories(path.getParent()); Files.writeString(path,GSON.toJson(notes),StandardCharsets.UTF_8);}catch(Exception ignored){} }
}
