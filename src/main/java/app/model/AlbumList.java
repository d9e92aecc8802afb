/*
 * Maps a JSON object holding a list of ItemRefs under the key albums and a string under
 * albumToken, through GenericJson data binding. Setters return this so calls chain, and getters
 * return null for keys absent from the parsed JSON.
 */
package app.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;
import java.util.List;

public final class AlbumList extends GenericJson {

  static {
    // Runs once, when this class is first initialized, and asks the library for its placeholder
    // null instance of ItemRefs, the element type of albums.
    Data.nullOf(ItemRefs.class);
  }

  @Key
  private List<ItemRefs> albums;

  @Key
  private String albumToken;

  @Override
  public AlbumList clone() {
    return (AlbumList) super.clone();
  }

  public List<ItemRefs> getAlbums() {
    return albums;
  }

  public String getAlbumToken() {
    return albumToken;
  }

  @Override
  public AlbumList set(String fieldName, Object value) {
    return (AlbumList) super.set(fieldName, value);
  }

  public AlbumList setAlbums(List<ItemRefs> albums) {
    this.albums = albums;
    return this;
  }

  public AlbumList setAlbumToken(String albumToken) {
    this.albumToken = albumToken;
    return this;
  }

}
