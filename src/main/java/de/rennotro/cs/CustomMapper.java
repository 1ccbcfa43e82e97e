package de.rennotro.cs;

import java.io.File;

import app.device.protocol.DeviceController;

/**
 * A DAW without a built-in mapping (sequencer 17 and up): the plain Mackie Control mapping with
 * the labels, groups and lockable keys of its XML profile. Profile n is the n-th file in
 * daw_profiles that is not named after a built-in DAW, as the settings list them.
 */
class CustomMapper extends CubaseMapper {

	private final int version;

	CustomMapper(DeviceController dc, ControlSurface surf, int version) {
		super(dc, surf);
		this.version = version;
		mode = 17;
		try {
			int n = 0;
			for (String file : new File(surf.getExternalFilesDir(null), "daw_profiles").list()) {
				String name = file.indexOf(".") < 0 ? file : file.substring(0, file.lastIndexOf("."));
				boolean builtIn = false;
				for (String daw : DAW_NAMES) builtIn |= daw.equalsIgnoreCase(name);
				if (!builtIn && n++ == version) {
					dawName = name;
					break;
				}
			}
		} catch (Exception e) {}
		loadProfile();
	}

	/** Index of the profile among the custom ones. */
	@Override
	public int getVersion() {
		return version;
	}
}
