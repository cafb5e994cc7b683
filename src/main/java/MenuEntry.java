/**
 * Kind 3 entries must be TextInput instances; frameIndex must stay below frames.length.
 */
public class MenuEntry {
	// Item kind: 0 = not selectable, 2 = cycles through its frames, 3 = text input.
	public byte kind;
	public TextBlock[] frames;
	public short eventId;
	public short eventArg;
	public boolean enabled = true;
	public int frameIndex = 0;
}
