package app.audio2;

public class AudioItem {
	
	public String title;
	public String album;
	public String artist;
	public String path;
	public boolean isRingtone;
	public boolean isAlarm;
	public boolean isNotification;
	public long id;
	public boolean external = true;
	/**
	 * The name as read from the row, shown as the title. extension is taken from the path.
	 */
	public String name = "";
	public String extension;
	
	
	// isMusic is accepted but not stored
	public AudioItem(String path, String name, String artist, String album,
	                 boolean isRingtone, boolean isMusic, boolean isAlarm, boolean isNotification, long id, boolean external) {
		this.name = name;
		this.title = name;
		this.extension = path.substring(path.lastIndexOf('.') + 1);
		this.path = path;
		this.album = album;
		this.artist = artist;
		this.isRingtone = isRingtone;
		this.isAlarm = isAlarm;
		this.isNotification = isNotification;
		this.id = id;
		this.external = external;
	}
}
