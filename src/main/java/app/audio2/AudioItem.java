package app.audio2;

public class AudioItem {
	
	public String title;
	public String album;
	public String artist;
	public String path;
	public boolean selected;
	public boolean favorite;
	public boolean cached;
	public long duration;
	public boolean visible = true;
	/**
	 * The constructor never sets displayName, so it stays empty. visible is always overwritten by
	 * the constructor argument.
	 */
	public String displayName = "";
	
	
	// unusedFlag is accepted but not stored
	public AudioItem(String title, String album, String artist, String path,
	                 boolean selected, boolean unusedFlag, boolean favorite, boolean cached, long duration, boolean visible) {
		this.title = title;
		this.path = path;
		this.album = album;
		this.artist = artist;
		this.selected = selected;
		this.favorite = favorite;
		this.cached = cached;
		this.duration = duration;
		this.visible = visible;
	}
}
