/*
 * Wraps bitmap creation and release so that, where dalvik.system.VMRuntime offers
 * external-allocation tracking, each bitmap's byte size is reported as freed while it lives and
 * reported as allocated again when it is released through free. VMRuntimeHack resolves the runtime
 * methods once by reflection, and when they are absent every call does nothing and returns false.
 * BitmapFactory routes each create or decode through those calls and records every bitmap it
 * returns in allocatedBitmaps and the adjusted ones in hackedBitmaps. free uses hackedBitmaps to
 * undo the adjustment once per bitmap, and isNoHack judges from API level and memory class whether
 * the adjustment is needed.
 */
package com.velbetra.mobile.printing;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class BitmapMemoryHack {
	
	public static final String	TAG		= "MnPrint";
	
	/**
	 * Example for BitmapFactory usage:	 
	 * 	Bitmap bitmap = bitmapFactory.createBitmap(100, 30, Bitmap.Config.ARGB_8888);
	 * 	...
	 * 	bitmapFactory.free(bitmap);
	 */
	private static final VMRuntimeHack	runtime        = new VMRuntimeHack();
	/**
	 * Process-wide instance built with useHack true, so every call through it adjusts the
	 * runtime's accounting whenever VMRuntimeHack resolved its methods.
	 */
	public static final BitmapFactory	bitmapFactory	= new BitmapFactory(true);

	/**
	 * Below Honeycomb it returns false when the ActivityManager is unavailable or its memory class
	 * (per-app heap limit in megabytes) is under 48; otherwise it returns true. For example, API
	 * 10 with memory class 32 gives false, and any Honeycomb or later device gives true.
	 */
	public static boolean isNoHack(Context context) {
		boolean isNoHack = true;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			if (am == null) {
				return false;
			} else if (am.getMemoryClass() < 48) {
				return false;
			}
		}
		return isNoHack;
	}

    /**
     * Holds the VMRuntime singleton and its two tracking methods; runtime stays null after any
     * lookup failure, and that null is the only thing trackAlloc and trackFree check.
     */
    static class VMRuntimeHack {

        private Object		runtime             = null;
        private Method		trackAllocation = null;
        private Method		trackFree   = null;

        public VMRuntimeHack() {
            boolean success = false;
            try {
                Class<?> cl = Class.forName("dalvik.system.VMRuntime");
                Method getRt = cl.getMethod("getRuntime", new Class[0]);
                runtime = getRt.invoke(null, new Object[0]);
                trackAllocation = cl.getMethod("trackExternalAllocation", new Class[]{long.class});
                trackFree = cl.getMethod("trackExternalFree", new Class[]{long.class});
                success = true;
            } catch (ClassNotFoundException | SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) {
            }
            // Clearing all three fields after a partial failure, for example runtime found but
            // trackExternalFree missing, keeps a half-resolved state from being used.
            if (!success) {
                Log.i(BitmapMemoryHack.TAG, "VMRuntime hack does not work!");
                runtime = null;
                trackAllocation = null;
                trackFree = null;
            }
        }

        /**
         * Invokes trackExternalAllocation with size. A Boolean result is returned as is, any other
         * result, including the null of a void method, counts as true, and reflection failures
         * give false.
         */
        public boolean trackAlloc(long size) {
            if (runtime == null) {
                return false;
            }
            boolean res;
            try {
                Object r = trackAllocation.invoke(runtime, new Object[] {
                        Long.valueOf(size)});
                if (r instanceof Boolean) {
                    res = (Boolean) r;
                } else {
                    res = true;
                }
            } catch (IllegalArgumentException e) {
                res = false;
            } catch (IllegalAccessException e) {
                res = false;
            } catch (InvocationTargetException e) {
                res = false;
            }
            return res;
        }

        /**
         * Same as trackAlloc but calls trackExternalFree, with the same result rules.
         */
        public boolean trackFree(long size) {
            if (runtime == null) {
                return false;
            }
            boolean res;
            try {
                Object r = trackFree.invoke(runtime, new Object[] {
                        Long.valueOf(size)});
                if (r instanceof Boolean) {
                    res = ((Boolean) r).booleanValue();
                } else {
                    res = true;
                }
            } catch (IllegalArgumentException e) {
                res = false;
            } catch (IllegalAccessException e) {
                res = false;                
            } catch (InvocationTargetException e) {
                res = false;                
            }
            return res;
        }

    }
	
	/**
	 * allocatedBitmaps holds everything handed out until it is freed; hackedBitmaps holds the
	 * bitmaps whose bytes were reported as freed and must be reported as allocated again on
	 * release.
	 */
	public static class BitmapFactory {
		private final boolean useHack;
		private Set<Bitmap> allocatedBitmaps = new HashSet<Bitmap>();
		private Set<Bitmap> hackedBitmaps = new HashSet<Bitmap>();
		
		public BitmapFactory(final boolean useHack) {
			this.useHack = useHack;			
		}
		
		/**
		 * For a 100 by 30 ARGB_8888 bitmap it frees 3000 (dx*dy) before creating, then frees the
		 * real 400*30 = 12000 bytes and allocates the 3000 back, leaving a net 12000 reported as
		 * freed.
		 */
		public Bitmap createBitmap(final int dx, final int dy, Bitmap.Config config) {
			if (useHack) {
				runtime.trackFree(dx * dy);
			}
			Bitmap bmp = Bitmap.createBitmap(dx, dy, config);			
			if (useHack) {
				runtime.trackFree(bmp.getRowBytes() * bmp.getHeight());
				runtime.trackAlloc(dx * dy);
				hackedBitmaps.add(bmp);
			}
			allocatedBitmaps.add(bmp);			
			return bmp;
		}
		
		/**
		 * A null decode, such as from an unreadable file, returns null and touches no state; a
		 * decoded bitmap has its byte size reported as freed once.
		 */
		public Bitmap decodeFile(String pathName) {
			Bitmap bmp = android.graphics.BitmapFactory.decodeFile(pathName);
			if (bmp == null) {
				return null;
			}
			if (useHack) {				
				runtime.trackFree(bmp.getRowBytes() * bmp.getHeight());
				hackedBitmaps.add(bmp);
			}				
			allocatedBitmaps.add(bmp);
			return bmp;
		}

        /**
         * The source's size is freed around the native call and allocated back afterwards, so its
         * accounting ends unchanged. When a new bitmap comes back, its size is reported as freed
         * and the source is recycled through free, so callers must not use source afterwards. When
         * the platform returns the source itself, nothing else changes.
         */
        public Bitmap createBitmap(final Object source, final int x, final int y, final int width, final int height, final Matrix m, final boolean filter) {
			Bitmap src = (Bitmap) source;
			if (useHack) {
				runtime.trackFree(src.getRowBytes() * src.getHeight());
			}
			Bitmap bmp = Bitmap.createBitmap(src, x, y, width, height, m, filter);
			if (useHack) {
				if (bmp != src) {
					runtime.trackFree(bmp.getRowBytes() * bmp.getHeight());
				}
				runtime.trackAlloc(src.getRowBytes() * src.getHeight());
				if (bmp != src) {
					free(source);
					hackedBitmaps.add(bmp);
				}
			}			
			allocatedBitmaps.add(bmp);			
			return bmp;
		}

        /**
         * Uses the same accounting as the cropping overload, but the source is left alive and
         * tracked, so the caller still owns it.
         */
        public Bitmap createScaledBitmap(final Object source, final int dstWidth, final int dstHeight, final boolean filter) {
			Bitmap src = (Bitmap) source;
			if (useHack) {
				runtime.trackFree(src.getRowBytes() * src.getHeight());
			}
			Bitmap bmp = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
			if (useHack) {
				if (bmp != src) {
					runtime.trackFree(bmp.getRowBytes() * bmp.getHeight());
				}
				runtime.trackAlloc(src.getRowBytes() * src.getHeight());
				if (bmp != src) {
					hackedBitmaps.add(bmp);
				}
			}			
			allocatedBitmaps.add(bmp);			
			return bmp;
		}
		
		/**
		 * Reads the byte size before recycle, then reports it as allocated only for bitmaps in
		 * hackedBitmaps, so freeing the same bitmap again makes no further tracking call. Null is
		 * ignored.
		 */
		public void free(final Object bmp) {
			if (bmp !=  null) {
				Bitmap src = (Bitmap) bmp;
				int size = src.getRowBytes() * src.getHeight();
				src.recycle();
				if (hackedBitmaps.contains(bmp)) {
					runtime.trackAlloc(size);
					hackedBitmaps.remove(bmp);
				}
				allocatedBitmaps.remove(bmp);				 
			}
		}
		
		public void freeAll() {
			// Iterates over a copy because free removes entries from allocatedBitmaps while the
			// loop runs.
			for (Bitmap bmp : new LinkedList<Bitmap>(allocatedBitmaps)) {
				free(bmp);
			}				
		}
	}
	

	
}
