/*
 * Maps DVB subtitling type codes to enum constants named after the code in hex, and gives each
 * constant a readable description.
 */
package dvb.subtitling;

public enum ServiceType {

	UNKNOWN(-1),
	Ox10(0x10),
	Ox11(0x11),
	Ox12(0x12),
	Ox13(0x13),
	Ox14(0x14),
	Ox15(0x15),
	Ox20(0x20),
	Ox21(0x21),
	Ox22(0x22),
	Ox23(0x23),
	Ox24(0x24),
	Ox25(0x25)
	;
	
	private static final String[] DESCRIPTIONS = {
		"DVB subtitles (normal) with no monitor aspect ratio criticality",
		"DVB subtitles (normal) for display on 4:3 aspect ratio monitor",
		"DVB subtitles (normal) for display on 16:9 aspect ratio monitor",
		"DVB subtitles (normal) for display on 2.21:1 aspect ratio monitor",
		"DVB subtitles (normal) for display on a high definition monitor",
		"DVB subtitles (normal) with plano-stereoscopic disparity for display on a high definition monitor",
		"DVB subtitles (for the hard of hearing) with no monitor aspect ratio criticality",
		"DVB subtitles (for the hard of hearing) for display on 4:3 aspect ratio monitor",
		"DVB subtitles (for the hard of hearing) for display on 16:9 aspect ratio monitor",
		"DVB subtitles (for the hard of hearing) for display on 2.21:1 aspect ratio monitor",
		"DVB subtitles (for the hard of hearing) for display on a high definition monitor",
		"DVB subtitles (for the hard of hearing) with plano-stereoscopic disparity for display on a high definition monitor",
	};

	private final int code;
	
	ServiceType(int code)
	{
		this.code = code;
	}
	
	public static ServiceType fromCode(int code)
	{
		ServiceType type;
		try
		{
			// Builds the constant name from the code in uppercase hex, so 0x21 becomes "Ox21".
			// Codes below 0x10 get an extra zero, such as "Ox05", which matches no constant. Any
			// unlisted name makes valueOf throw, giving UNKNOWN.
			type = ServiceType.valueOf(code < 0x10 ? "Ox0" + Integer.toHexString(code).toUpperCase() : "Ox" + Integer.toHexString(code).toUpperCase());
		}
		catch (Exception ex)
		{
			type = ServiceType.UNKNOWN;
		}
		return type;
	}
	
	public String getDescription()
	{
		if (this.code == -1)
		{
			return "Unknown";
		}
		else if (this.code >= 0x10 && this.code < 0x20)
		{
			// Codes 0x10 to 0x15 map to indices 0 to 5.
			return DESCRIPTIONS[this.code - 0x10];
		}
		else if (this.code >= 0x20 && this.code < 0x30)
		{
			// The second group's descriptions start at index 6: 0x22 gives 0x22 - 0x20 + 6 = 8,
			// the hard-of-hearing 16:9 entry.
			return DESCRIPTIONS[this.code - 0x20 + 6];
		}
		else
		{
			return "Unknown";
		}		
	}

}
