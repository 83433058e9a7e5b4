/*
 * Groups Rect entries under a name and label, with an image the constructor leaves null.
 */
import javax.microedition.lcdui.Image;

class ItemBundle {
	
	String name;

	String label;

	Image image;

	Rect[] entries;

	@SuppressWarnings("unused")
	private ItemBundle() {
	}

	ItemBundle(Rect[] entries, String name, String label) {
		this.name = name;
		this.label = label;
		this.entries = entries;
	}
}
