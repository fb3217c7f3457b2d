/*
 * Keeps a Blender animation render going by polling the Windows process list and relaunching
 * Blender when it has stopped, until the highest numbered output image reaches the configured end
 * frame. main either prints help or builds an instance, fills its fields from tender.cfg through
 * loadConfig and then enters watchBlender, which depends on those fields being loaded first. Each
 * pass of watchBlender checks for a blender.exe process; if none is found it asks
 * isRenderFinished, then either exits or calls startBlender, and it sleeps refresh minutes between
 * passes. Messages go through log to both the console and tender.log.
 */
package nop.blender;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import nop.Config;
import nop.Exec;

public class BlenderTender {
	private String blenderPath;
	private File projectPath;
	private File imagePath;
	private String imagePrefix, imagePostfix;
	private int refresh;
	/**
	 * Zero means no goal is known, so isRenderFinished never reports completion and the watch loop
	 * only ends by outside means.
	 */
	private int endFrame = 0;
	private File logFile = new File("tender.log");

	
    public static void main( String[] args ) {
        System.out.println( "BlenderTender v1.0" );
        System.out.println( "Blender animation rendering watchdog and crash restarter. Created by Vex, distributed as freeware." );
        if (args.length == 1 && (args[0].equals("-h") || args[0].equals("--help"))) {
        	System.out.println("\nThe blender scene must be saved with correct renderer, camera and start/end frames.");
            System.out.println("Output format must be set to single images per frame, overwrite must be turned off.");
            System.out.println("\nAll parameters are read from the configuration file tender.cfg. Paths must be given with slashes '/'.");
            System.out.println("blenderPath: Path to blender executable.");
            System.out.println("projectPath: Path to your .blend file.");
            System.out.println("refresh: The time interval for checking on blender in minutes");
            System.out.println("imagePath: The path to the folder with the rendered images per frame");
            System.out.println("imagePattern: The naming pattern for the output images, e.g. 'name_*.png'. The * represents the frame number.");
            System.out.println("endFrame: The number of the end frame set in the scene. Used to determine when rendering is complete.");
        } else {
        	//Main work:
        	BlenderTender blenderTender = new BlenderTender();
        	blenderTender.loadConfig();
        	blenderTender.watchBlender();
        }
    }

    private void loadConfig() {
		Config config = new Config("tender.cfg", "Tender");
		blenderPath = config.get("blenderPath");
		projectPath = new File(config.get("projectPath"));
		refresh = config.getInt("refresh", 5);
		String imagePattern = config.get("imagePattern");
		// Without a pattern the image fields stay null and endFrame stays 0, which turns the
		// completion check off.
		if (imagePattern != null) {
			imagePath = new File(config.get("imagePath"));
			endFrame = config.getInt("endFrame", 0);
			// Splits at the first '*': for 'name_*.png' the prefix is 'name_' and the postfix
			// '.png'.
			int pos = imagePattern.indexOf("*");
			imagePrefix = imagePattern.substring(0, pos);
			imagePostfix = imagePattern.substring(pos+1);
		}
	}

	private void watchBlender() {
		// Clears the previous run's log; log reopens the file in append mode for every message, so
		// it only holds this run.
		logFile.delete();
		if (isBlenderRunning()) {
			log("Blender is running. Starting to monitor it.");
		}
        for (;;) {
			if (!isBlenderRunning()) {
				if (isRenderFinished()) {
					log("Rendering is complete. Exiting.");
					break;
				}
				startBlender();
			}
			try {
				// Refresh is in minutes: the default 5 sleeps 300000 ms. An interrupt is only
				// printed and the loop carries on.
				Thread.sleep(60000 * refresh);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void startBlender() {
		log("Starting blender with " + projectPath.getName());
		// Blender's -b runs it without its interface and -a renders the scene's frame range as
		// saved in the .blend file.
		String[] cmd = { blenderPath, "-b", projectPath.getPath(), "-a" };
		Exec.exec(cmd, false);
		if (endFrame > 0) {
			log("Render goal is frame " + endFrame);
		}
	}
	
	private boolean isRenderFinished() {
		 if (endFrame == 0) {
			return false;
		}
		String[] images = imagePath.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(imagePrefix) && name.endsWith(imagePostfix);
			}
		});
		// Before blender writes the first image, the folder may not exist yet: no frame is rendered.
		if (images == null) {
			images = new String[0];
		}
		int lenPrefix = imagePrefix.length();
		int lenPostfix = imagePostfix.length();
		int maxFrame = 0;
		for (String image : images) {
			// Strips prefix and postfix to leave the number: 'name_0042.png' gives '0042', parsed
			// as 42. Only the highest frame counts, so gaps below it are not noticed.
			String frameNumber = image.substring(lenPrefix, image.length() - lenPostfix);
			int frame = Integer.parseInt(frameNumber);
			if (frame > maxFrame) {
				maxFrame = frame;
			}
		}
		// With endFrame 250, a highest frame of 250 or more means finished, while 249 is logged
		// and returns false.
		if (maxFrame < endFrame) {
			log("Last rendered frame: " + maxFrame);
			return false;
		} else {
			return true;
		}
	}

	SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yy HH:mm:ss");

	private void log(String msg) {
		String stamp = fmt.format(new Date());
		System.out.print(stamp);
		System.out.print(": ");
		System.out.println(msg);
		try {
			PrintWriter out = new PrintWriter(new FileOutputStream(logFile, true));
			out.print(stamp);
			out.print(": ");
			out.println(msg);
			out.close();
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isBlenderRunning() {
		Kernel32 kernel32 = Native.loadLibrary(Kernel32.class, W32APIOptions.UNICODE_OPTIONS);
		Tlhelp32.PROCESSENTRY32.ByReference processEntry = new Tlhelp32.PROCESSENTRY32.ByReference();
		WinNT.HANDLE snapshot = kernel32.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0));
		try {
			while (kernel32.Process32Next(snapshot, processEntry)) {
				// szExeFile is a fixed-size char array padded after the name, so the lowercased
				// name is matched with startsWith rather than equals.
				String exe = new String(processEntry.szExeFile).toLowerCase();
				if (exe.startsWith("blender.exe")) {
					return true;
				}
			}
			return false;
		} finally {
			// Releases the snapshot handle whether a match returned early or the list ran out.
			kernel32.CloseHandle(snapshot);
		}
	}
}
