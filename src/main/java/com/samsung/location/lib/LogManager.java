/*
 * Gathers debugging output for a location library: messages go to logcat under one tag and, when
 * the static enabled flag is on, are also appended to a text log file, while geofence and batching
 * positions are written out as KML documents. All state is static, and getOrCreate builds the
 * singleton only while none exists, running configure to set enabled and fix timestamped file
 * paths. The KML builders need their start method called first so the header is in place. Every
 * file write runs under the shared lock and opens and closes its file within the call, so nothing
 * stays open between writes.
 */
package com.samsung.location.lib;

import android.location.Location;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Calendar;

public class LogManager {
	
	private static final String TAG = "SLocation";
	
	public static final int LEVEL_VERBOSE = 1;
	public static final int LEVEL_DEBUG = 2;
	public static final int LEVEL_INFO = 3;
	public static final int LEVEL_WARN = 4;
	public static final int LEVEL_ERROR = 5;
	
	/**
	 * Guards every file write and the KML strings changed during those writes.
	 */
	private static final Object lock = new Object();
	
	/**
	 * Fixed by configure; the KML writes only run when enabled, which configure also sets.
	 */
	private static File geofenceKmlFile;
	private static File batchingKmlFile;
	
	/**
	 * Gates every file write; logcat output also depends on it unless the caller passes debug as
	 * true.
	 */
	private static boolean enabled = false;
	/**
	 * These defaults are replaced by timestamped paths in configure.
	 */
	private static String logFilePath = "/data/log/secgeofence_log.txt";
	private static String geofenceKmlPath = "/data/log/secgeofence_kml.kml";
	private static String batchingKmlPath = "/data/log/secbatching_kml.kml";
	private static LogManager instance = null;
	/**
	 * Shared by both KML writers and only touched while holding lock.
	 */
	private static PrintWriter writer = null;
	
	/**
	 * geofenceKml holds the whole geofence document, batchingHeader the batching preamble, and
	 * batchingKml only the placemarks of the batch being written.
	 */
	private static String geofenceKml = "";
	private static String batchingHeader = "";
	private static String batchingKml = "";
	
	private LogManager(boolean enable) {
		configure(enable);
	}
	
	/**
	 * Runs cmd through the system shell and blocks until it exits. Returns 1 once the process
	 * ends, whatever its exit value, and -1 if it cannot be started or the wait is interrupted.
	 * Its progress messages pass debug as false, so they appear only when enabled.
	 */
	public static int runShellCommand(String cmd) {
        try {
            String cmdToExec[] = { "/system/bin/sh", "-c", cmd };
            log("DoShellCmd", LogManager.LEVEL_DEBUG, false);
            log("exec command", LogManager.LEVEL_DEBUG, false);

            Runtime runtime = Runtime.getRuntime();
            Process proc = runtime.exec(cmdToExec);
            proc.waitFor();
            
            log("exec done", LogManager.LEVEL_DEBUG, false);
            
        } catch (IOException e) {
        	LogManager.log("DoShellCmd: IOException", LogManager.LEVEL_DEBUG, false);
            return -1;
        } catch (SecurityException e) {
        	LogManager.log("DoShellCmd: SecurityException", LogManager.LEVEL_DEBUG, false);
            return -1;
        } catch (InterruptedException e) {
			e.printStackTrace();
			return -1;
		}

        LogManager.log("DoShellCmd Done.", LogManager.LEVEL_DEBUG, false);
        return 1;
    }

	
	/**
	 * Returns null until getOrCreate has been called.
	 */
	public static LogManager getInstance() {
		return instance;
	}
	
	/**
	 * Later calls return the existing instance and ignore enable, so the first caller's choice
	 * holds.
	 */
	public static LogManager getOrCreate(boolean enable) {
		if (instance != null) return instance;
		instance = new LogManager(enable);
		return instance;
	}
	
	private void configure(boolean enable) {
		// Runs before enabled changes, so this message follows the previous setting.
		log("LogManager :  " + enable, LEVEL_DEBUG, false);
		enabled = enable;
		// All three paths share one reading of the clock, so they carry the same stamp;
		// Calendar.MONTH counts from 0, hence the +1, so March prints as 03.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		logFilePath = String.format("/data/log/slocation_log_%04d%02d%02d_%02d%02d%02d.txt", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE), 
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		geofenceKmlPath = String.format("/data/log/sgeofence_kml_%04d%02d%02d_%02d%02d%02d.kml", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE), 
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		batchingKmlPath =  String.format("/data/log/sbatching_kml_%04d%02d%02d_%02d%02d%02d.kml", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE), 
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		geofenceKmlFile = new File(geofenceKmlPath);
		batchingKmlFile = new File(batchingKmlPath);
	}
	
	/**
	 * Current local time as a bracketed stamp with no separators and a trailing space.
	 */
	public static String getCurrentTimestamp() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		return String.format("[%04d%02d%02d%02d%02d%02d] ", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE), 
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
	}
	
	/**
	 * Same layout as getCurrentTimestamp but for a given epoch time in milliseconds, with the
	 * milliseconds after a dot.
	 */
	public static String formatTimestamp(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return String.format("[%04d%02d%02d%02d%02d%02d.%3d] ", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE), 
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
	}
	
	public static void startGeofenceKml() {
		// Appends the preamble without closing tags; logGeofenceKml adds those after each
		// placemark.
		if (enabled) {
			geofenceKml += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					 + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n"
					 + "<Document>\n"
					 + "  <name>SGeofence.kml</name>\n"
					 + "  <open>1</open>\n"
					 + "  <Style id=\"style\">\n"
					 + "    <LabelStyle>\n"
					 + "      <color>FFFFFF00</color>\n"
					 + "    </LabelStyle>\n"
					 + "  </Style>";
		}
	}
	
	/**
	 * Adds one placemark labelled with id and the current time, then rewrites the whole geofence
	 * file from geofenceKml.
	 */
	public static void logGeofenceKml(int id, Location loc) {
		if (!enabled) return;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		String timestamp = String.format("%04d%02d%02d_%02d%02d%02d", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE), 
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		synchronized(lock) {
			try {
				// Opening with append false truncates the file, so each call writes the full
				// document again.
				writer = new PrintWriter(new FileWriter(geofenceKmlFile, false));
				// Strip the closing tags, append the placemark, then close the document again
				geofenceKml = geofenceKml.replace("</Document></kml>", "");
				geofenceKml += "\n"
						 + "  <Placemark>\n"
						 + "    <name>" + id + "," + timestamp + "</name>" + "\n"
						 + "    <styleUrl>style</styleUrl>" + "\n"
						 + "    <Point>" + "\n"
						 + "      <coordinates>" + loc.getLongitude() + "," + loc.getLatitude() + ",0</coordinates>" + "\n"
						 + "    </Point>" + "\n"
						 + "  </Placemark>" + "\n";
				
			    writer.print(geofenceKml);
			    writer.print("</Document></kml>");
			    // Keeping the closing tags in the string lets the next call's replace strip them
			    // and lets KmlWriterTask write a finished document; after two calls the file holds
			    // the header, two placemarks and one closing pair.
			    geofenceKml += "</Document></kml>";
			} catch (Exception e) {
		        Log.w(TAG, "exception on logPrint : " + e);
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
		}
	}
	

	
	/**
	 * Appends one CSV line of provider, latitude and longitude, then altitude, speed and accuracy
	 * to one decimal, after an [HHmmss] stamp without colons.
	 */
	public static void logLocation(Location loc) {
		if (!enabled) return;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		String timestamp = String.format("[%02d%02d%02d] ", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		String msg = String.format("%s,%f,%f,%.1f,%.1f,%.1f", loc.getProvider(), loc.getLatitude(), loc.getLongitude(), 
								loc.getAltitude(), loc.getSpeed(), loc.getAccuracy());
		synchronized(lock) {
			PrintStream logFileStream = null;
			File logFile = new File(logFilePath);
			try {
				// Append mode keeps earlier lines, and closing in finally flushes the buffered
				// line to disk.
				logFileStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile, true)), false, "utf-8");
				logFileStream.println(timestamp + msg);
			} catch (Exception e) {
		        Log.w(TAG, "exception on logPrint : " + e);
		    } finally {
		        if (logFileStream != null) {
		            logFileStream.close();
		        }
		    }
		}
	}
	
	private static void printLog(String msg, int level) {
		if (level == LEVEL_VERBOSE) Log.v(TAG, msg);
		else if (level == LEVEL_DEBUG) Log.d(TAG, msg);
		else if (level == LEVEL_INFO) Log.i(TAG, msg);
		else if (level == LEVEL_WARN) Log.w(TAG, msg);
		else if (level == LEVEL_ERROR) Log.e(TAG, msg);
	}
	
	/**
	 * debug forces logcat output even when disabled, while the file is written only when enabled.
	 * A level outside 1 to 5 prints nothing to logcat but is still written to the file when
	 * enabled.
	 */
	public static void log(String msg, int level, boolean debug) {
		
		if (debug) 
			printLog(msg, level);
		else if (enabled)
			printLog(msg, level);
		if (!enabled) return;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// At 14:03:09 and 45 ms this gives "[14:03:09.045] ".
		String timestamp = String.format("[%02d:%02d:%02d.%03d] ", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
		synchronized(lock) {
			PrintStream logFileStream = null;
			File logFile = new File(logFilePath);
			try {
				logFileStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile, true)), false, "utf-8");
				logFileStream.println(timestamp + msg);
			} catch (Exception e) {
		        Log.w(TAG, "exception on logPrint : " + e);
		    } finally {
		        if (logFileStream != null) {
		            logFileStream.close();
		        }
		    }
		}
	}
	
	/**
	 * Same flow as log, but the file line carries tag before the message; logcat still uses the
	 * class tag, and tag is used only for the warning on a failed write.
	 */
	public static void logWithTag(String tag, String msg, int level, boolean debug) {
		
		if (debug) 
			printLog(msg, level);
		else if (enabled)
			printLog(msg, level);
		if (!enabled) return;

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		String timestamp = String.format("[%02d:%02d:%02d.%03d] ", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND));
		synchronized(lock) {
			PrintStream logFileStream = null;
			File logFile = new File(logFilePath);
			try {
				logFileStream = new PrintStream(new BufferedOutputStream(new FileOutputStream(logFile, true)), false, "utf-8");
				logFileStream.println(timestamp + tag + " - " + msg);
			} catch (Exception e) {
		        Log.w(tag, "exception on logPrint : " + e);
		    } finally {
		        if (logFileStream != null) {
		            logFileStream.close();
		        }
		    }
		}
	}
	
	/**
	 * Logs only the time of day of alarmTime, through log with debug false.
	 */
	public static void logNextAlarm(long alarmTime) {
		if (!enabled) return;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(alarmTime);
		log(String.format("next alarm : %02d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)), LEVEL_DEBUG, false);
	}
	
	/**
	 * Stores the preamble that logBatchLocations writes at the top of each batch file.
	 */
	public static void startBatchingKml() {
		if (enabled) {
			batchingHeader += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					 + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n"
					 + "<Document>\n"
					 + "  <name>SBatching.kml</name>\n"
					 + "  <open>1</open>\n"
					 + "  <Style id=\"style\">\n"
					 + "    <LabelStyle>\n"
					 + "      <color>FFFFFF00</color>\n"
					 + "    </LabelStyle>\n"
					 + "  </Style>";
		}
	}
	
	/**
	 * Rewrites the batching file with the header and one placemark per location, all named with
	 * the same current time; an empty array leaves just the header and closing tags.
	 */
	public static void logBatchLocations(Location[] locs) {
		if (!enabled) return;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		String timestamp = String.format("%04d%02d%02d_%02d%02d%02d", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DATE), 
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		synchronized(lock) {
			try {
				writer = new PrintWriter(new FileWriter(batchingKmlFile, false));
				writer.print(batchingHeader);
				
				// batchingKml is emptied after each write, so this replace normally finds nothing
				// to strip.
				batchingKml  = batchingKml.replace("</Document></kml>", "");
				for (int i=0; i<locs.length; i++) {
					batchingKml  += "\n"
							 + "  <Placemark>\n"
							 + "    <name>" + timestamp + "</name>" + "\n"
							 + "    <styleUrl>style</styleUrl>" + "\n"
							 + "    <Point>" + "\n"
							 + "      <coordinates>" + locs[i].getLongitude() + "," + locs[i].getLatitude() + ",0</coordinates>" + "\n"
							 + "    </Point>" + "\n"
							 + "  </Placemark>" + "\n";	
				}
				writer.print(batchingKml);
			    writer.print("</Document></kml>");
			    batchingKml += "</Document></kml>";
			    
			    // Each batch file only holds the latest batch
			    batchingKml = "";
			} catch (Exception e) {
		        Log.w(TAG, "exception on logPrint : " + e);
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
		}

	}
	
	/**
	 * Starts a background thread that writes geofenceKml to its file, only when enabled; the
	 * caller does not wait for it.
	 */
	public static void startWriterThread() {
		if (enabled) {
			new Thread(new KmlWriterTask()).start();
		}
	}

	/**
	 * Writes the geofence KML document as it stands to its file.
	 */
	private static class KmlWriterTask implements Runnable {
		/**
		 * Taking lock keeps this write from interleaving with logGeofenceKml on the same file; the
		 * string is written as is, so it ends in closing tags only once a placemark has been
		 * logged.
		 */
		public void run() {
			synchronized(lock) {
				PrintWriter kmlWriter = null;
				try {
					kmlWriter = new PrintWriter(new FileWriter(geofenceKmlFile, false));
					kmlWriter.print(geofenceKml);
				} catch (Exception e) {
					Log.w(TAG, "exception on logPrint : " + e);
				} finally {
					if (kmlWriter != null) {
						kmlWriter.close();
					}
				}
			}
		}
	}
	

	
}
