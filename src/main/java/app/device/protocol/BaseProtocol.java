package app.device.protocol;

/**
 * Base of the control-surface protocols that DeviceController drives: DisplayProtocol (Mackie
 * Control) and HuiProtocolDriver (HUI). A protocol decodes the MIDI that arrives into the
 * controller's fire* events and builds the MIDI frames for the controller's senders. The slots
 * with a body here are the ones only one of the protocols needs.
 */
abstract class BaseProtocol {
	DeviceController device;
	/** Low byte of the flags: the Mackie device id (0x10 to 0x18); 0 on a HUI connection (1 is HUI's host role). */
	int variant;
	/**
	 * Set through DeviceController.setVolume: above 0 stops meters and time digits, above 1 also
	 * faders and V-pots.
	 */
	int mode;
	/** The connection type (the DAW): 0, 2, 5, 7 and 9 change how displays are decoded. */
	int hostMode;
	StringBuilder builder = new StringBuilder();
	/** The display character set: row = bits 4 and 5 of a display byte, column = its low nibble. */
	String[][] stringTable = new String[4][16];
	/** Last on/off state per note number. */
	boolean[] channelOn = new boolean[128];
	/** Highest time display position that is reported. */
	int digitLimit = 12;
	int featureFlags;
	/** Time display format: 0 SMPTE, 1 beats. */
	int gridState;
	int lockedActions;
	HuiLogger logger = new HuiLogger();
	/** Time display layout, below 0 while unknown. */
	int displayLayout = -1;

	BaseProtocol(DeviceController device, int category, int connType, int flags) {
		this.device = device;
		hostMode = connType;
		variant = connType == 3 ? 0 : flags & 0xFF;
		// 0x00 to 0x1F show '@' to '_', 0x20 to 0x3F show ' ' to '?', as in ASCII.
		for (int row = 0; row < 4; row++)
			for (int col = 0; col < 16; col++)
				stringTable[row][col] = String.valueOf((char) ((row < 2 ? 0x40 : 0) + row * 16 + col));
	}

	/** Decodes one incoming MIDI message. */
	abstract void onPacketReceived(byte[] data);

	/** The handshake message: 1 asks the host to connect, 3 confirms the connection. */
	abstract byte[] getInitPacket(int model);

	abstract void setMode(int mode);

	/** Takes a new connection type and flags. */
	void resetDisplay(int mode, int vendor) {
		hostMode = mode;
		variant = mode == 3 ? 0 : vendor & 0xFF;
	}

	/** Holds replies back while a change is being sent, until clearHold. */
	void setHold() {
	}

	void clearHold() {
	}

	/** Whether the LED of a function code is lit. */
	boolean isSegmentOn(int code) {
		return false;
	}

	/** Blanks the display: model 1 the second half, any other the first. */
	abstract byte[][] buildClearPacket(int model);

	abstract byte[][] buildTextPacket(int screen, int offset, String text);

	/** Relative move of a V-pot (0 to 7) or of the jog wheel. */
	abstract byte[][] buildVpotPacket(int id, int value);

	/** Fader position, 0 to 1023. */
	abstract byte[][] buildLevelPacket(int index, int value);

	/** Strip button: bit 1 record, 2 solo, 4 mute, 8 select, 16 V-pot press, 32 fader touch. */
	abstract byte[][] buildBitPacket(int index, int bitmap, int value);

	/** Function keys 300 to 5xx. */
	abstract byte[][] buildCommandPacket(int code, int value);

	/** Navigation keys 300 to 313. */
	abstract byte[][] buildNavigationPacket(int code, int on);

	/** Page keys 200 to 207. */
	abstract byte[][] buildPagePacket(int code, int on);

	/** Transport keys 500 to 512. */
	abstract byte[][] buildTransportPacket(int code, int on);
}
