package rf;

public final class TextFormat {
	public final String locationId;
	public final String requestId;

	public TextFormat(String locationId, String requestId) {
		this.locationId = locationId;
		this.requestId = requestId;
	}
}
