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
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads the logged click events and deletes the log file once a response is parsed.
 */
public class SaveClickAnalysisClientEvent extends RESTClientRequest {

	public SaveClickAnalysisClientEvent(Context context) {
		super(context);
	}

	@Override
	protected JSONObject buildPayload() {
		JSONObject jsonObj = null;

		try {
			jsonObj = new JSONObject();
			// Device name and app version joined by a colon, e.g. "generic:1.2.0".
			jsonObj.put("bv", Build.DEVICE + ":" + Utility.getVersionName(context));
			jsonObj.put("osV", Build.VERSION.RELEASE);
			// The file is read during payload building. A missing file gives an empty array.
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
			// Deletes the whole file, including lines written after the payload was read. A false
			// result is only logged.
			boolean isDeleted = logFile.delete();
			LogUtility.printInfoMessage(TAG + " : file deleted :: " + isDeleted + " :: " + rootJSON.toString());
		} catch (Exception ex) {
			KinsisLog.sendExceptionLog("SaveClickAnalysisClientEvent :: parseResponse : Exception = "+ex.getMessage());
			ex.printStackTrace();
		}
	}

	// Reads the click event log, one JSON object per line
	private JSONArray getEmitDataGetFromFile() {
		JSONArray content = new JSONArray();
		File file = Utility.getClickEventLogFilePath();
		if (FileUtility.isFileExist(file)) {
			String line;
			BufferedReader bufferReader = null;
			try {
				bufferReader = new BufferedReader(new FileReader(file));
				// Lines that are not valid JSON are skipped one at a time. A read error keeps the
				// lines already collected.
				while ((line = bufferReader.readLine()) != null) {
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
				// The reader is closed on every path; a close failure is only logged.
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
