/*
 * Holds one DVB subtitling service: a three-character code, a ServiceType, and composition and
 * ancillary page ids.
 */
package dvb.subtitling;

public class SubtitlingService {

	String serviceCode;
	ServiceType type;
	int compositionPageId;
	int ancillaryPageId;
	
	public SubtitlingService(char c1, char c2, char c3, int type, int compositionPageId, int ancillaryPageId) throws SubtitlingException {
		StringBuffer s = new StringBuffer();
		s.append(c1).append(c2).append(c3);
		this.serviceCode = s.toString();
		this.type = ServiceType.fromCode(type);
		// Construction fails for any type code ServiceType does not list, such as 0x16, so type is
		// never UNKNOWN.
		if (this.type == ServiceType.UNKNOWN)
		{
			throw new SubtitlingException("Unknown DVB subtitling service type : " + type);
		}
		this.compositionPageId = compositionPageId;
		this.ancillaryPageId = ancillaryPageId;
	}
	
	public String toString()
	{
		return "(" + this.serviceCode + "," + this.type.getDescription() + ")";
	}
}
