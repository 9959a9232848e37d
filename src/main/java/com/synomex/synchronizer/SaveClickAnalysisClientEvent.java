/*
 * Uploads the locally logged click events under the "SaveClickAnalysis" event, then trims the log.
 * buildPayload reads each line of the click log into the emitData array, counting the lines in
 * sentLineCount, and adds the device name with the app version and the OS release. parseResponse
 * later drops that many lines from the front of the file. The shared count ties the two steps
 * together, so buildPayload must run before parseResponse, and lines appended between the read and
 * the response stay in the file.
 */
package com.synomex.synchronizer;

import android.content.Context;
import android.os.Build;

import com.synomex.utils.FileUtility;
import com.synomex.utils.KinsisLog;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the logged click events and removes the uploaded lines from the log file once a response is parsed.
 */
public class SaveClickAnalysisClientEvent extends RESTClientRequest {

	// Number of log lines read into the last payload.
	private int sentLineCount = 0;

	public SaveClickAnalysisClientEvent(Context context) {
		super(context);
	}

	@Override
	protected JSONObject buildPayload() {
		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject();
			// The "bv" value joins the device name and the app version name with a colon.
			jsonObj.put("bv", Build.DEVICE + ":" + Utility.getVersionName(context));
			jsonObj.put("osV", Build.VERSION.RELEASE);
			jsonObj.put("emitData", getEmitDataGetFromFile());
			
		} catch (Exception e) {
			e.printStackTrace();
			jsonObj = super.buildPayload();
		}

		return jsonObj;
	}

	@Override
	protected String getEventName() {
        return "SaveClickAnalysis";
	}
	
	@Override
	protected void parseResponse(JSONObject rootJSON) {
		try {
			File logFile = Utility.getClickEventLogFilePath();
			// Removes only the lines read into the payload; lines written since are kept. A false
			// result is only logged.
			boolean isDeleted = removeSentLines(logFile);
			LogUtility.printInfoMessage(TAG + " : file deleted :: " + isDeleted + " :: " + rootJSON.toString());
		} catch (Exception ex) {
			KinsisLog.sendExceptionLog("SaveClickAnalysisClientEvent :: parseResponse : Exception = "+ex.getMessage());
			ex.printStackTrace();
		}
	}

	// Drops the first sentLineCount lines of the log; deletes the file when nothing remains
	private boolean removeSentLines(File logFile) throws IOException {
		if (!logFile.exists()) {
			return false;
		}
		StringBuilder remaining = new StringBuilder();
		BufferedReader reader = new BufferedReader(new FileReader(logFile));
		try {
			String line;
			int index = 0;
			while ((line = reader.readLine()) != null) {
				if (index++ >= sentLineCount) {
					remaining.append(line).append('\n');
				}
			}
		} finally {
			reader.close();
		}
		// When every line was sent, the file is deleted and the result of delete is returned.
		if (remaining.length() == 0) {
			return logFile.delete();
		}
		// The file is overwritten rather than appended to, and the method then returns false even
		// though the sent lines were removed.
		FileWriter writer = new FileWriter(logFile, false);
		try {
			writer.write(remaining.toString());
		} finally {
			writer.close();
		}
		return false;
	}

	// Reads the click event log, one JSON object per line
	private JSONArray getEmitDataGetFromFile() {
		JSONArray content = new JSONArray();
		// The count is reset on each build, so a missing file leaves it at 0 and parseResponse
		// removes nothing.
		sentLineCount = 0;
		File file = Utility.getClickEventLogFilePath();
		if (FileUtility.isFileExist(file)) {
			String line;
			BufferedReader bufferReader = null;
			try {
				bufferReader = new BufferedReader(new FileReader(file));
				while ((line = bufferReader.readLine()) != null) {
					// Lines are counted before parsing, so a line that is not valid JSON is left
					// out of the payload but still removed from the file after the upload.
					sentLineCount++;
					try {
						content.put(new JSONObject(line));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (FileNotFoundException fe) {
				KinsisLog.sendExceptionLog("SaveClickAnalysisClientEvent :: getEmitDataGetFromFile : FileNotFoundException = "+fe.getMessage());
				LogUtility.printErrorMessage(LogUtility.class.getSimpleName() + " : file not found error");
				fe.printStackTrace();
			} catch (IOException ie) {
				KinsisLog.sendExceptionLog("SaveClickAnalysisClientEvent :: getEmitDataGetFromFile : IOException = "+ie.getMessage());
				LogUtility.printErrorMessage(LogUtility.class.getSimpleName() + " : read  init file error");
				ie.printStackTrace();
			} catch (Exception e) {
				KinsisLog.sendExceptionLog("SaveClickAnalysisClientEvent :: getEmitDataGetFromFile : Exception = "+e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (bufferReader != null) {
						bufferReader.close();
					}
				} catch (IOException ie) {
					KinsisLog.sendExceptionLog("SaveClickAnalysisClientEvent :: getEmitDataGetFromFile : IOException = "+ie.getMessage());
					LogUtility.printErrorMessage(LogUtility.class.getSimpleName() + " : buffer reader close error");
					ie.printStackTrace();
				}
			}
		}
		return content;
	}
}
