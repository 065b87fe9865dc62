package com.motorola.dtv.mod;

public final class R {

	private R() {
		// utility class
	}

	public static final class integer {

		private integer() {
			// utility class
		}

		public static final int moto_mod_services_version = 0x7f0a0009;
	}

	public static final class layout {

		private layout() {
			// utility class
		}

		public static final int activity_usb = 0x7f0c0029;
	}

	public static final class string {

		private string() {
			// utility class
		}

		public static final int app_name = 0x7f10002b;
	}

	public static final class xml {

		private xml() {
			// utility class
		}

		public static final int device_filter = 0x7f130001;
	}
}
