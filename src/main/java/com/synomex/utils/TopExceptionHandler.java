package com.synomex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

/**
 * Writes a text report of an uncaught exception to a private file, then offers to email it from
 * the UI thread. Every path uses app, so use the Activity constructor. The no-arg constructor
 * leaves app and defaultUEH null.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler, Runnable {
    // debugging and bug reporting data
    public static final String ExceptionReportFilename = "HelpStack.trace";
    private Activity app = null;
    private Thread.UncaughtExceptionHandler defaultUEH;
    private static final String MSG_SendTo = "support@app-support.example";
    private static final String MSG_Subject_Tag = "Exception Report";
    private static final String MSG_BODY = "Please help by sending this email. No personal information is being sent (you can check by reading the rest of the email).";

    public TopExceptionHandler() {

    }
    public TopExceptionHandler(Activity app) {
        // Captures whatever handler is installed at construction time. uncaughtException forwards
        // the crash to it after the report is saved.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();;
        this.app = app;
    }

    public void uncaughtException(Thread t, Throwable e) {
        submit(e);

        // Forwarding lets the crash end the process the same way it would without this handler.
        if (defaultUEH != null) {
            defaultUEH.uncaughtException(t, e);
        }
    }

    /**
     * Generates the full debug report for an exception.
     *
     * @param aException
     */
    public String getDebugReport(Throwable aException) {
        // Numbers frames from 1 with a trailing dot, so frame 1 prints as "1." and frame 12 as
        // "12.".
        final NumberFormat theFormatter = new DecimalFormat("#0.");
        String theErrReport = "";

        StackTraceElement[] theStackTrace;

        theErrReport += app.getPackageName() + " generated the following exception:\n" + aException.toString() + "\n\n";

        // First get the stack trace for the exception.
        theStackTrace = aException.getStackTrace();

        // A trace with no frames gets no stack trace section.
        if (theStackTrace.length > 0) {
            theErrReport += "--------- Stack trace ---------\n";

            for (int i = 0; i < theStackTrace.length; i++) {
                theErrReport += theFormatter.format(i + 1) + "\t" + theStackTrace[i].toString() + "\n";
            }

            theErrReport += "-------------------------------\n\n";
        }

        // If the exception was thrown in a background thread inside
        // AsyncTask, then the actual exception can be found with getCause
        Throwable theCause = aException.getCause();

        // Only the first-level cause is included. Deeper causes are not walked.
        if (theCause != null) {
            theErrReport += "----------- Cause -----------\n";
            theErrReport += theCause.toString() + "\n\n";

            theStackTrace = theCause.getStackTrace();

            for (int i = 0; i < theStackTrace.length; i++) {
                theErrReport += theFormatter.format(i + 1) + "\t" + theStackTrace[i].toString() + "\n";
            }

            theErrReport += "-----------------------------\n\n";
        }

        PackageManager pm = app.getPackageManager();
        PackageInfo pi;
        try {
            // On lookup failure, placeholder version values keep the report buildable.
            pi = pm.getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            pi = new PackageInfo();
            pi.versionName = "unknown";
            pi.versionCode = 69;
        }

        // When did the crash happen? (The phone's clock may not be set
        // properly, but it may be useful nevertheless.)
        Date theDate = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy.MM.dd_HH.mm.ss_zzz");

        theErrReport += "-------- Environment --------\n";
        theErrReport += "Time\t=" + sdf.format(theDate) + "\n";;
        theErrReport += "Device\t=" + Build.FINGERPRINT + "\n";

        try {
            // MANUFACTURER is read by reflection. Any failure just leaves out the Make line.
            Field theMfrField = Build.class.getField("MANUFACTURER");
            theErrReport += "Make\t=" + theMfrField.get(null) + "\n";
        } catch (SecurityException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        theErrReport += "Model\t=" + Build.MODEL + "\n";
        theErrReport += "Product\t=" + Build.PRODUCT + "\n";
        theErrReport += "App\t\t=" + app.getPackageName() + ", version " + pi.versionName + " (build " + pi.versionCode + ")\n";
        theErrReport += "Locale=" + app.getResources().getConfiguration().locale.getDisplayName() + "\n";
        // The DB VER value is fixed text in the report.
        theErrReport += "DB VER\t=36\n";
        theErrReport += "-----------------------------\n\n";

        theErrReport += "END REPORT.";

        return theErrReport;
    }

    /**
     * Attempts to save an exception stack dump as a text file.
     *
     * @param aReport
     */
    protected void saveDebugReport(String aReport) {
        try {
            // MODE_PRIVATE overwrites any earlier report, so only the latest crash is kept.
            FileOutputStream theFile = app.openFileOutput(ExceptionReportFilename, Context.MODE_PRIVATE);
            try {
                theFile.write(aReport.getBytes());
            } finally {
                theFile.close();
            }
        } catch (IOException e) {
            // Just so that we don't duplicate exception in case something is wrong ;-)
        }
    }

    /**
     * Attempts to load an exception stack dump as a text file, and if it is
     * found, attempt to send it, then delete it if it was sent.
     */
    public void sendDebugReportToAuthor() {
        // Lines are re-joined with "\n", so the text always ends in a newline.
        String theTrace = "";

        try {
            BufferedReader theReader = new BufferedReader(new InputStreamReader(app.openFileInput(ExceptionReportFilename)));

            String theLine;

            try {
                while ((theLine = theReader.readLine()) != null) {
                    theTrace = theTrace + theLine + "\n";
                }
            } finally {
                theReader.close();
            }

            // The file is deleted as soon as an app can take the intent, even if the user then
            // cancels the email.
            if (sendDebugReportToAuthor(theTrace)) {
                // WE have sent the report, now remove it.
                app.deleteFile(ExceptionReportFilename);
            }
        } catch (FileNotFoundException e) {
            // That's ok, we probably have no debug information to report.
        } catch (IOException e) {
            // Probably not the smartest move, but we don't want to interfere with
            // the program just because we couldn't send an email.
        } catch (Exception e) {
        }
    }

    /**
     * Sends an exception stack dump as a text file.
     *
     * @param aReport
     * @return False if the report should not be deleted (because maybe it
     * couldn't be sent, etc.)
     */
    public Boolean sendDebugReportToAuthor(String aReport) {
        // A null report starts nothing but still returns true.
        Boolean result = true;

        if (aReport != null) {
            Intent theIntent = new Intent(android.content.Intent.ACTION_SEND);

            String theSubject = app.getTitle() + " " + MSG_Subject_Tag;

            String theBody = "\n" + MSG_BODY + "\n\n" + aReport + "\n\n";

            theIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{MSG_SendTo});
            theIntent.putExtra(android.content.Intent.EXTRA_TEXT, theBody);
            theIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, theSubject);

            theIntent.setType("text/plain");

            // Checks for an activity that handles text/plain ACTION_SEND first, because
            // startActivity throws ActivityNotFoundException when there is none.
            Boolean hasSendRecipients = app.getPackageManager().queryIntentActivities(theIntent, 0).size() > 0;

            result = hasSendRecipients;

            if (result) {
                app.startActivity(theIntent);
            }

        }

        return result;
    }

    /**
     * Posted to the UI thread by submit.
     */
    public void run() {
        sendDebugReportToAuthor();
    }

    /**
     * Intercept a generic Exception, handle it, and then optionally
     * pass it to the original exception handler. The exception can either be
     * an actual uncaught exception or one that has been manually passed down
     * to this function through a catch()
     *
     * @param e Throwable
     */
    public void submit(Throwable e) {
        String theErrReport = getDebugReport(e);

        saveDebugReport(theErrReport);

        // The report is saved synchronously before the send is posted. If the process dies first,
        // the file stays for the next sendDebugReportToAuthor() call.
        app.runOnUiThread(this);
    }
}
