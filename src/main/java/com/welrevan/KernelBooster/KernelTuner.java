/*
 * Reads and writes CPU frequency, governor, block I/O scheduler, kernel scheduler and TCP
 * congestion-control settings through sysfs and procfs, mostly by running cat, grep or chmod/echo
 * commands in a RootTools root shell. Each reader resets a shared result field, queues a Command
 * whose output callback parses each printed line into that field, blocks on waitForFinish, and
 * then returns the field, so the caller gets whatever the callback stored or the reset value when
 * root is missing or the shell call throws. Writers queue a CommandCapture of chmod 644 plus
 * echo-redirect lines and also block until it finishes. getCpuCoreCount and getCpuUsage need no
 * shell: they read the cpu directory listing and /proc/stat directly.
 */
package com.welrevan.KernelBooster;

import android.content.Context;
import android.text.TextUtils;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

/**
 * One instance owns the scratch fields below and every getter overwrites one of them, so a
 * returned String or int is a snapshot, while a returned ArrayList is the live field itself.
 */
public class KernelTuner{
	
	/**
	 * Used only to look up the localised offline and n_a strings in getCurrentFrequencies,
	 * getProcessorName and getChipName.
	 */
	Context context;
	/**
	 * Holds the last output line split into words for the list readers; it is always reassigned
	 * with a new array and never changed in place, so an array returned earlier keeps its
	 * contents.
	 */
	private String[] options = null;
	/**
	 * Single-line result for getGovernor, the min and max frequency readers,
	 * getTcpCongestionControl, parseActiveItem and the two cpuinfo readers, which also rebuild it
	 * in place after the shell call.
	 */
	private String stringResult = null;
	
	/**
	 * Shared by getCpuCoreCount, getSchedMcPowerSavings and getModuleEnableMask.
	 */
	private int intResult;
	
	/**
	 * Returned directly by getCurrentFrequencies and cleared at its start, so a list a caller kept
	 * from an earlier call is emptied and refilled too.
	 */
	private ArrayList<String> curFreqs = new ArrayList<String>();
	/**
	 * Shared by getAvailableFrequencies and getTimeInStateAndTotal; calling either one replaces
	 * what the other returned.
	 */
	private ArrayList<Integer> freqTimes  = new ArrayList<Integer>();
	
	/**
	 * Set only by getTimeInStateAndTotal, which resets it to 0 first; read it after that call
	 * returns.
	 */
	public int totalFreqTime;

    public KernelTuner(Context c) {
    	this.context = c;
    }
    
    /**
     * Gets the available CPU governors
     */
	public String[] getAvailableGovernors() {
		// Reset first so that a call without root, or one whose command prints nothing, returns
		// null instead of the array from an earlier reader.
		options = null;
		if(RootTools.isAccessGiven()) {
    		// The callback runs once per printed line; the file is a single line of
    		// space-separated names, and if several lines came the last one would replace the
    		// others.
    		Command r = new Command(0,"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors") {

				@Override
				public void  output(int id,String line) {
					options = line.split("\\s+");
				}
    		};

    		try {
    			// getShell(true) requests a root shell and waitForFinish blocks until the command
    			// completes, so options is only read after every output callback has run; each
    			// caught failure is printed and options is returned as it stood.
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}
		return options;	
	}
	
	/**
	 * Gets the active governor
	 * @return Active governor
	 */
	public String getGovernor() {
		// Reset so a missing root grant yields null; the line is returned exactly as printed,
		// without trimming or parsing.
		stringResult = null;
		if(RootTools.isAccessGiven()) {
    		Command r = new Command(0,"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor") {

				@Override
				public void  output(int id, String line) {
					stringResult = line;
				}
    		};

    		try {
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}
		return stringResult;
	}
	
	/**
	 * Gets the available schedulers for mmcblk0
	 */
	public String[] getMmcblk0Schedulers() {
		// Same pattern as getAvailableGovernors; the scheduler in use appears in brackets inside
		// the array, which parseActiveItem strips.
		options = null;
		if(RootTools.isAccessGiven()) {
    		Command r = new Command(0,"cat /sys/block/mmcblk0/queue/scheduler") {

				@Override
				public void  output(int id, String line) {
					options = line.split("\\s+");
				}
    		};
    		
    		try {
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}
		return options;
	}
	
	/**
	 * Gets the available schedulers for mmcblk1
	 */
	public String[] getMmcblk1Schedulers() {
		// Identical to getMmcblk0Schedulers apart from the device path, and it also overwrites the
		// shared options field.
		options = null;
		if(RootTools.isAccessGiven()) {
    		Command r = new Command(0,"cat /sys/block/mmcblk1/queue/scheduler") {

				@Override
				public void 	output(int id, String line) {
					options = line.split("\\s+");
				}
    		};
    		
    		try {
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}
		return options;
	}
	
	/**
	 * Finds out which item is active among an array of strings
	 */
	public String parseActiveItem(String[] options) {
		// Starts from an empty string, so a null array or one with no bracketed entry returns ""
		// rather than null; the parameter hides the options field, which is left untouched.
		stringResult = "";
		if(options != null) {
			for(int i =0; i < options.length; i++) {
	 			// Any later bracketed entry replaces an earlier one; substring drops the first and
	 			// last characters, so "[deadline]" becomes "deadline".
	 			if(options[i].startsWith("[")) {
	 				stringResult = options[i].substring(1,options[i].length()-1);
	 			}
	 		}
		}
		return stringResult;
	}
	
	/**
	 * Gets the frequencies listed in time_in_state
	 */
	public ArrayList<Integer> getAvailableFrequencies() {
		// Cleared before reading, so without root access the list comes back empty.
		freqTimes.clear();
		if(RootTools.isAccessGiven()) {
    		Command r = new Command(0,"cat /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state") {

				@Override
				public void  output(int id, String line) {
				    // Each line holds a frequency then a time; token 0 is the frequency, so
				    // "1200000 3456" adds 1200000, and a line that fails to parse is printed and
				    // skipped.
				    String[] temp = line.split("\\s");
				    try {
				    	freqTimes.add(Integer.parseInt(temp[0]));
				    } catch(Exception e) {
				    	e.printStackTrace();
				    }
				}
    		};

    		try {
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}
		return freqTimes;
	}
	
	/**
	 * Gets minimum CPU freq
	 */
	public String getMinFreq() {
		// Returns the raw text of the file, or null without root; callers must parse the number
		// themselves.
		stringResult = null;
		if(RootTools.isAccessGiven()) {
    		Command r = new Command(0,"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq") {

				@Override
				public void  output(int id, String line) {
					stringResult = line;
				}
    		};
    		
    		try {
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}
		return stringResult;
	}
	
	/**
	 * Gets maximum CPU freq
	 */
	public String getMaxFreq() {
		// Same as getMinFreq but for scaling_max_freq; both share stringResult.
		stringResult = null;
		if(RootTools.isAccessGiven()) {
    		Command r = new Command(0,"cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq") {

				@Override
				public void  output(int id, String line) {
					stringResult = line;
				}
    		};


    		try {
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}
		return stringResult;
	}
	
	/**
	 * Gets total amount of CPU Cores
	 * @return amount of cores
	 */
	public int getCpuCoreCount() {
		// No root needed: the count comes from listing the directory directly.
		intResult = 0;

		//Get directory containing CPU info
		File dir = new File("/sys/devices/system/cpu");
		File[] files = dir.listFiles();
		//Count only the cpuN directories
		for (int i = 0; i < files.length; i++) {
		    // The pattern needs one or more digits after "cpu", so cpufreq and cpuidle are
		    // skipped: a listing of cpu0, cpu1, cpufreq and cpuidle counts 2.
		    if (files[i].isDirectory() && files[i].getName().matches("cpu[0-9]+"))
		        intResult = intResult + 1;
		}
		return intResult;
	}
	
	/**
	 * Gets the current CPU usage
	 * @return the current CPU usage 
	 */
	public float getCpuUsage() {
  		float cpuUsage;
	  		try {
	  			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
		        String load = reader.readLine();
		 
		        String[] toks = load.split(" +"); //$NON-NLS-1$
		 
		        // The first line of /proc/stat starts with the "cpu" label. Splitting on one or
		        // more spaces keeps token 0 as that label, so tokens 4 and 5 are the idle and
		        // iowait counts, and tokens 1 to 3 and 6 to 8 the busy ones from user time on.
		        long idle1 = Long.parseLong(toks[4]) + Long.parseLong(toks[5]);
		        			        			        
		        long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
		              + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
		              + Long.parseLong(toks[8]);			        		
		        
		        try {
		            // The 360 ms pause is the sampling window between the two readings; an
		            // interrupted sleep is printed and the second sample is simply taken sooner.
		            Thread.sleep(360);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
		        // Rewinding to offset 0 and reading again yields the first line as it stands after
		        // the pause, which gives the second set of counters.
		        reader.seek(0);
		        load = reader.readLine();
		        reader.close();
		 
		        toks = load.split(" +"); //$NON-NLS-1$
		 
		        long idle2 = Long.parseLong(toks[4]) + Long.parseLong(toks[5]);
		        long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
		              + Long.parseLong(toks[6]) + Long.parseLong(toks[7])
		              + Long.parseLong(toks[8]);

		        // Busy share of the time elapsed between both samples, capped at 1
		        cpuUsage = (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));
		        // Worked example: busy totals 1000 then 1090 and idle totals 4000 then 4270 give
		        // 90 / (5360 - 5000) = 0.25, which passes the cap unchanged.
		        if (cpuUsage > 1.0f) {
		            cpuUsage = 1.0f;
		        }
	  		} catch (IOException e) {
		        e.printStackTrace();
	  			// An I/O failure opening or reading /proc/stat is reported as 0 usage.
	  			cpuUsage = 0.0f;
	  		}	          			        			        	
		return cpuUsage;
	}
	 
	/**
	 * Gets the current frequencies for each core
	 */
	public ArrayList<String> getCurrentFrequencies(int cores) {
		curFreqs.clear();
		// Entries are appended in core order, one per core: a core whose read printed nothing (no
		// root access, or the shell call failed) is reported as offline too.
		for(int i = 0; i < cores; i++) {
			// File.exists runs without root, so a core whose cpufreq file is absent is marked
			// offline without starting a shell.
			if (new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq").exists()){ 	    
				if(RootTools.isAccessGiven()) {
		    		Command r = new Command(0,"cat /sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq") {

						@Override
						public void 	output(int id, String line) {
							// Output made only of digits is kept as the frequency text; anything
							// else is replaced by the offline string.
							if(TextUtils.isDigitsOnly(line)) {
								curFreqs.add(line);
							} else {
								curFreqs.add(context.getResources().getString(R.string.offline));
							}
						}
		    		};
		    		

		    		try {
		    			RootTools.getShell(true).add(r).waitForFinish();
		    		} catch (InterruptedException e) {
		    			e.printStackTrace();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		} catch (TimeoutException e) {
		    			e.printStackTrace();
		    		} catch (RootDeniedException e) {
		    			e.printStackTrace();
		    		}
		    	}
			} else {
				curFreqs.add(context.getResources().getString(R.string.offline));
			}
			// A size equal to i means this iteration added nothing; for cores = 2 with root
			// granted and cpu1 missing, the list ends as the cpu0 frequency followed by the
			// offline string.
			if (curFreqs.size() == i)
				curFreqs.add(context.getResources().getString(R.string.offline));
		}
		return curFreqs;
	}
	
	/**
	 * Gets the time spent at each frequency and the total time
	 */
	public ArrayList<Integer> getTimeInStateAndTotal() {
		// Both the list and the total are reset, so the total covers this call's lines only.
		freqTimes.clear();
		totalFreqTime = 0;
		if(RootTools.isAccessGiven()) {
    		Command r = new Command(0,"cat /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state") {
				@Override
				public void 	output(int id, String line) {
				    String[] temp = line.split("\\s");
				    try {
				    	// Token 1 is the time; integer division by 1000 drops the remainder, so
				    	// 3456 gives 3, and the total adds the already divided value, so it equals
				    	// the sum of the list.
				    	freqTimes.add(Integer.parseInt(temp[1])/1000);
				    	totalFreqTime = totalFreqTime + Integer.parseInt(temp[1])/1000;
				    } catch(Exception e) {
				    	e.printStackTrace();
				    }
				}
    		};

    		try {
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}
		return freqTimes;
	}
	
	/**
	 * Gets the processor name from /proc/cpuinfo
	 */
	public String getProcessorName() {
		stringResult = null;
		if(RootTools.isAccessGiven()) {
    		// grep is case-sensitive and matches the word anywhere in a line, so the first such
    		// line of /proc/cpuinfo is taken.
    		Command r = new Command(0,"grep 'Processor' /proc/cpuinfo") {
    			// The counter belongs to this anonymous Command, so it starts at 0 on every call
    			// and only the first output line is stored.
    			int lineCount = 0;
				@Override
				public void 	output(int id, String line) {
					if(lineCount == 0) {
						stringResult = line;
					}
					lineCount++;					
				}
    		};

    		try {
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}

		if(stringResult != null) {
			// Splitting on single whitespace and starting at token 2 drops the label and the
			// colon: "Processor : X Y" yields "X Y " with a trailing space, since every kept token
			// gets one appended.
			String [] temp = stringResult.split("\\s");
			stringResult = "";
			for(int i = 2; i < temp.length; i++ ) {
				if(i != temp.length) {
					stringResult += temp[i] + " ";
				} else {
					stringResult += temp[i];
				}
			}
		} else {
			// No matching line or no root access gives the localised n_a text, so this method does
			// not return null.
			stringResult = context.getResources().getString(R.string.n_a);
		}

		return stringResult;
	}
	
	/**
	 * Gets the chip name from /proc/cpuinfo
	 */
	public String getChipName() {
		stringResult = null;
		if(RootTools.isAccessGiven()) {
    		// Same first-line capture as getProcessorName, with a different grep pattern.
    		Command r = new Command(0,"grep 'Chip name' /proc/cpuinfo") {
    			int lineCount = 0;
				@Override
				public void 	output(int id, String line) {
					if(lineCount == 0) {
						stringResult = line;
					}
					lineCount++;	
				}
    		};

    		try {
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}

		if(stringResult != null) {
			String [] temp = stringResult.split("\\s");
			stringResult = "";
			// Three tokens are skipped because this label is two words: "Chip name : X" yields "X
			// ".
			for(int i = 3; i < temp.length; i++ ) {
				if(i != temp.length) {
					stringResult += temp[i] + " ";
				} else {
					stringResult += temp[i];
				}
			}
		} else {
			stringResult = context.getResources().getString(R.string.n_a);
		}

		return stringResult;
	}
	
	/**
	 * Gets the kernel scheduler features
	 */
	public String[] getSchedFeatures() {
		options = null;
		if(RootTools.isAccessGiven()) {
    		Command r = new Command(0,"cat /sys/kernel/debug/sched_features") {

				@Override
				public void 	output(int id, String line) {
					// Splits on single whitespace, unlike the other list readers, so a run of
					// several spaces produces empty entries in the array.
					options = line.split("\\s");
				}
    		};


    		try {
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}
		return options;
	}
	
	/**
	 * Gets current status of sched mc
	 */
	public int getSchedMcPowerSavings() {
		intResult = 0;
		if(RootTools.isAccessGiven()) {
    		Command r = new Command(0,"cat /sys/devices/system/cpu/sched_mc_power_savings") {
				@Override
				public void 	output(int id, String line) {
					// The line is parsed as a decimal int; without root the 0 set above is
					// returned.
					intResult = Integer.parseInt(line);
				}
    		};

    		try {
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}
		return intResult;
	}
	
	/**
	 * Gets current status of enable_mask
	 */
	public int getModuleEnableMask(String module) {
		intResult = 0;
		if(RootTools.isAccessGiven()) {
    		// The module name is placed into the path as given, so it must match a directory under
    		// /sys/module.
    		Command r = new Command(0,"cat /sys/module/" + module + "/parameters/enable_mask") {

				@Override
				public void 	output(int id, String line) {
					intResult = Integer.parseInt(line);
				}
    		};


    		try {
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}
		return intResult;
	}
	
	/**
	 * Gets the available TCP congestion controls
	 */
	public String[] getAvailableTcpCongestionControls() {
		options = null;
		if(RootTools.isAccessGiven()) {
    		// Same read pattern as getAvailableGovernors, reading the list from procfs instead of
    		// sysfs.
    		Command r = new Command(0,"cat /proc/sys/net/ipv4/tcp_available_congestion_control") {

  				@Override
  				public void 	output(int id, String line) {
  					options = line.split("\\s+");
  				}
    		};


    		try {
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}
		return options;
	}
	
	/**
	 * Gets the active TCP congestion control
	 */
	public String getTcpCongestionControl() {
		stringResult = null;
		if(RootTools.isAccessGiven()) {
    		// Returns the line as printed, or null without root; it shares stringResult with the
    		// other string readers.
    		Command r = new Command(0,"cat /proc/sys/net/ipv4/tcp_congestion_control") {

  				@Override
  				public void 	output(int id, String line) {
  					stringResult = line;
  				}
    		};


    		try {
    			RootTools.getShell(true).add(r).waitForFinish();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		}
    	}
		return stringResult;
	}
	
	/**
	 * Sets the governor for CPU0
	 */
	public void setCpuGovernor(String governor) {
		if(RootTools.isAccessGiven()) {
			// Both strings run in order in the root shell: chmod sets owner write permission, then
			// echo redirects the governor name into the file; only cpu0's governor is written.
			CommandCapture c = new CommandCapture(0,"chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor",
						"echo " + governor + " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
			try {
				RootTools.getShell(true).add(c).waitForFinish();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (RootDeniedException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies tweaks to governors
	 */
	public void applyGovernorTunables(String governor, int mode, int value1, int value2, int value3, int value4, int value5, int value6, int value7, int value8, int value9) {
		// Starts empty; each tunable found appends a chmod line and an echo line, each ending in a
		// newline, so the result is a small shell script.
		String command = "";
		// mode picks a governor's set of tunables, and value1..value9 are assigned by position
		// within that set. So value4 writes down_differential in mode 0 but down_threshold in mode
		// 1. Values beyond the set's size are ignored, and only mode 4 uses all nine.
		if(mode == 0) {
			// Every tunable path is checked with File.exists without root, and absent ones are
			// left out, so a governor lacking some files still gets the others written.
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/up_threshold").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/up_threshold" + "\n" 
						+ "echo " + value1 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/up_threshold" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/sampling_rate").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/sampling_rate" + "\n" 
						+ "echo " + value2 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/sampling_rate" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/sampling_down_factor").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/sampling_down_factor" + "\n" 
						+ "echo " + value3 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/sampling_down_factor" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/down_differential").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/down_differential" + "\n" 
						+ "echo " + value4 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/down_differential" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/freq_step").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/freq_step" + "\n" 
						+ "echo " + value5 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/freq_step" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/io_is_busy").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/io_is_busy" + "\n" 
						+ "echo " + value6 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/io_is_busy" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/ignore_nice_load").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/ignore_nice_load" + "\n" 
						+ "echo " + value7 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/ignore_nice_load" + "\n";

			}
		} else if(mode == 1) {
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/up_threshold").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/up_threshold" + "\n" 
						+ "echo " + value1 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/up_threshold" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/sampling_rate").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/sampling_rate" + "\n" 
						+ "echo " + value2 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/sampling_rate" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/sampling_down_factor").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/sampling_down_factor" + "\n" 
						+ "echo " + value3 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/sampling_down_factor" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/down_threshold").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/down_threshold" + "\n" 
						+ "echo " + value4 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/down_threshold" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/freq_step").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/freq_step" + "\n" 
						+ "echo " + value5 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/freq_step" + "\n";

			}
		} else if(mode == 2) {
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/go_hispeed_load").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/go_hispeed_load" + "\n" 
						+ "echo " + value1 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/go_hispeed_load" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/hispeed_freq").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/hispeed_freq" + "\n" 
						+ "echo " + value2 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/hispeed_freq" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/min_sample_time").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/min_sample_time" + "\n" 
						+ "echo " + value3 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/min_sample_time" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/timer_rate").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/timer_rate" + "\n" 
						+ "echo " + value4 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/timer_rate" + "\n";

			}
		} else if(mode == 3) {
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/inc_cpu_load").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/inc_cpu_load" + "\n" 
						+ "echo " + value1 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/inc_cpu_load" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/pump_up_step").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/pump_up_step" + "\n" 
						+ "echo " + value2 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/pump_up_step" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/pump_down_step").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/pump_down_step" + "\n" 
						+ "echo " + value3 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/pump_down_step" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/up_sample_time").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/up_sample_time" + "\n" 
						+ "echo " + value4 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/up_sample_time" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/down_sample_time").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/down_sample_time" + "\n" 
						+ "echo " + value5 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/down_sample_time" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/screen_off_min_step").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/screen_off_min_step" + "\n" 
						+ "echo " + value6 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/screen_off_min_step" + "\n";

			}
		} else if(mode == 4) {
			// Mode 4 is the only branch that reads value8 and value9.
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/awake_ideal_freq").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/awake_ideal_freq" + "\n" 
						+ "echo " + value1 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/awake_ideal_freq" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/sleep_ideal_freq").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/sleep_ideal_freq" + "\n" 
						+ "echo " + value2 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/sleep_ideal_freq" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/up_rate_us").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/up_rate_us" + "\n" 
						+ "echo " + value3 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/up_rate_us" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/down_rate_us").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/down_rate_us" + "\n" 
						+ "echo " + value4 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/down_rate_us" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/max_cpu_load").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/max_cpu_load" + "\n" 
						+ "echo " + value5 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/max_cpu_load" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/min_cpu_load").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/min_cpu_load" + "\n" 
						+ "echo " + value6 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/min_cpu_load" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/ramp_down_step").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/ramp_down_step" + "\n" 
						+ "echo " + value7 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/ramp_down_step" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/ramp_up_step").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/ramp_up_step" + "\n" 
						+ "echo " + value8 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/ramp_up_step" + "\n";

			}
			if(new File("/sys/devices/system/cpu/cpufreq/" + governor + "/sleep_wakeup_freq").exists()) {
				command += "chmod 644 " + "/sys/devices/system/cpu/cpufreq/" + governor + "/sleep_wakeup_freq" + "\n" 
						+ "echo " + value9 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/sleep_wakeup_freq" + "\n";

			}
		} 
		// The whole script is sent as one CommandCapture; when mode is outside 0 to 4 or no
		// tunable file exists, the empty string is still queued.
		if(RootTools.isAccessGiven()) {
    		CommandCapture c = new CommandCapture(0,command);
    		try {
    			RootTools.getShell(true).add(c).waitForFinish();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (TimeoutException e) {
    			e.printStackTrace();
    		} catch (RootDeniedException e) {
    			e.printStackTrace();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
		}
	}
	
	/**
	 * Sets the  scheduler for mmcblk0
	 */
	public void setMmcblk0Scheduler(String scheduler) {
		if(RootTools.isAccessGiven()) {
			// chmod then echo, as in setCpuGovernor; the scheduler name is written into the shell
			// line as given.
			CommandCapture c = new CommandCapture(0,"chmod 644 /sys/block/mmcblk0/queue/scheduler",
						"echo " + scheduler + " > /sys/block/mmcblk0/queue/scheduler");

			try {
				RootTools.getShell(true).add(c).waitForFinish();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (RootDeniedException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sets the  scheduler for mmcblk1
	 */
	public void setMmcblk1Scheduler(String scheduler) {
		if(RootTools.isAccessGiven()) {
			// Same two steps as setMmcblk0Scheduler, aimed at mmcblk1.
			CommandCapture c = new CommandCapture(0,"chmod 644 /sys/block/mmcblk1/queue/scheduler",
						"echo " + scheduler + " > /sys/block/mmcblk1/queue/scheduler");
			
			try {
				RootTools.getShell(true).add(c).waitForFinish();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (RootDeniedException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sets max and min CPU frequency for CPU0
	 */
	public void setCpuFreqLimits(String min, String max) {
		if(RootTools.isAccessGiven()) {
			// The minimum is written before the maximum, each preceded by its own chmod, all in
			// one root shell call.
			CommandCapture c = new CommandCapture(0,"chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq",
						"echo " + min + " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq",
						"chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq",
						"echo " + max + " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");

			try {
				RootTools.getShell(true).add(c).waitForFinish();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (RootDeniedException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies new scheduler features
	 */
	public void setSchedFeatures(String schedfeatures) {
		if(RootTools.isAccessGiven()) {
			// The feature text is echoed into the debugfs file as given, after the file is made
			// owner-writable.
			CommandCapture c = new CommandCapture(0,"chmod 644 /sys/kernel/debug/sched_features",
						"echo " + schedfeatures + " > /sys/kernel/debug/sched_features");

			try {
				RootTools.getShell(true).add(c).waitForFinish();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (RootDeniedException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies sched mc power saving
	 */
	public void setSchedMcPowerSavings(String powerSaveValue) {
		if(RootTools.isAccessGiven()) {
			// The value is passed as text and written as is; getSchedMcPowerSavings reads it back
			// as an int.
			CommandCapture c = new CommandCapture(0,"chmod 644 /sys/devices/system/cpu/sched_mc_power_savings",
						"echo " + powerSaveValue + " > /sys/devices/system/cpu/sched_mc_power_savings");

			try {
				RootTools.getShell(true).add(c).waitForFinish();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (RootDeniedException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Applies module enable mask
	 */
	public void setModuleEnableMask(String powerSaveValue, String module) {
		if(RootTools.isAccessGiven()) {
			// powerSaveValue holds the mask text written into the enable_mask parameter of the
			// named module; getModuleEnableMask reads it back.
			CommandCapture c = new CommandCapture(0,"chmod 644 /sys/module/" + module + "/parameters/enable_mask",
						"echo " + powerSaveValue + " > /sys/module/" + module + "/parameters/enable_mask");

			try {
				RootTools.getShell(true).add(c).waitForFinish();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (RootDeniedException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sets TCP congestion control
	 */
	public void setTcpCongestionControl(String controlName) {
		if(RootTools.isAccessGiven()) {
			// The name is written as given; getAvailableTcpCongestionControls lists the names the
			// file lists as available.
			CommandCapture c = new CommandCapture(0,"chmod 644 /proc/sys/net/ipv4/tcp_congestion_control",
						"echo " + controlName + " > /proc/sys/net/ipv4/tcp_congestion_control");

			try {
				RootTools.getShell(true).add(c).waitForFinish();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (RootDeniedException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
