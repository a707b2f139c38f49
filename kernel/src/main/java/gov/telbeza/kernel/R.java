package gov.telbeza.kernel;

public final class R {
	private R() { }
	public static final class drawable {
		private drawable() { }
		
		public static final int nine_patch_large = 0x7f08037f;
		public static final int nine_patch_med = 0x7f080380;
		public static final int nine_patch_small = 0x7f080381;
		public static final int worldmap_3857 = 0x7f08051d;
		public static final int worldmap_4326 = 0x7f08051e;
	}
	public static final class raw {
		private raw() { }
		
		public static final int gl20fp_color_pointer_vector2d_vsh = 0x7f0e0000;
		public static final int gl20fp_color_pointer_vector3d_vsh = 0x7f0e0001;
		public static final int gl20fp_color_pointer_vector_fsh = 0x7f0e0002;
		public static final int gl20fp_modulated_texture_fsh = 0x7f0e0003;
		public static final int gl20fp_point2d_vsh = 0x7f0e0004;
		public static final int gl20fp_point3d_vsh = 0x7f0e0005;
		public static final int gl20fp_point_fsh = 0x7f0e0006;
		public static final int gl20fp_texture2d_vsh = 0x7f0e0007;
		public static final int gl20fp_texture3d_1matrix_vsh = 0x7f0e0008;
		public static final int gl20fp_texture3d_v2_vsh = 0x7f0e0009;
		public static final int gl20fp_texture3d_vsh = 0x7f0e000a;
		public static final int gl20fp_texture_fsh = 0x7f0e000b;
		public static final int gl20fp_vector2d_vsh = 0x7f0e000c;
		public static final int gl20fp_vector3d_vsh = 0x7f0e000d;
		public static final int gl20fp_vector_fsh = 0x7f0e000e;
		public static final int remote_elevation_cov = 0x7f0e000f;
		public static final int renderbatch2d_vsh = 0x7f0e0010;
		public static final int wmm_cof = 0x7f0e0011;
	}
	public static final class style {
		private style() { }
		
		public static final int AppBaseTheme = 0x7f10000c;
		public static final int AppTheme = 0x7f10000d;
	}
	public static final class string {
		private string() { }
		
		public static final int defaultTrustStorePassword = 0x7f0f0323;
	}
}
