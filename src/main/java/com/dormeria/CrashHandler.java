/*
 * Collects crash report files ending in ".stacktrace" from a directory, posts each one to a
 * configured URL as a form, and then deletes them. install stores the context, fills CrashConfig
 * from the package info and Build, checks whether any reports exist, and starts a background
 * thread that runs uploadReports. Each report body starts with a device line and optional IMEI and
 * Wi-Fi MAC lines, followed by the file's lines from the third on. The file's first two lines are
 * sent as separate fields. The report list is cached in a static field after the first directory
 * scan, so crashDir must be set before listReports first runs.
 */
package com.dormeria;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import com.elvator.device.DeviceInfo;

/**
 * 崩溃处理
 */
public final class CrashHandler
{

  /**
   * Filled by the first listReports call and never cleared here, so later calls return the same
   * names even if files are added or removed.
   */
  private static String[] reportFiles = null;
  /**
   * Set by install; while it is null, uploadReports leaves out the IMEI and MAC lines.
   */
  private static Context context = null;

  /**
   * Sends one POST per listed report, then deletes every listed file in the finally block, whether
   * the loop finished or an exception ended it early.
   */
  public static void uploadReports()
  {
    try
    {
      String reports[] = listReports();
      if (reports != null && reports.length > 0)
      {
        for (int i = 0; i < reports.length; i++)
        {
          String reportName = null;
          String reportPackageVersion = null;
          String manufacturer = null;
          String model = null;
          String phoneModel = null;
          String androidVersion = null;
          String imei = null;
          String wifiMac = null;
          String device = null;
          StringBuilder report = null;
          BufferedReader reportReader = null;
          reportName = CrashConfig.crashDir + "/" + reports[i];
          // The version is the file name up to the first hyphen: "2.3.1-1700.stacktrace" gives
          // "2.3.1", and a name with no hyphen gives the whole name.
          reportPackageVersion = reports[i].split("-")[0];
          report = new StringBuilder();
          // build device info line
          manufacturer = Build.MANUFACTURER;
          model = Build.MODEL;
          device = Build.PRODUCT;
          // Manufacturer, model and product are joined with underscores and the SDK level follows
          // after a comma, e.g. "maker_Model_product,19".
          device = manufacturer + "_" + model + "_" + device;
          report.append(device + "," + Build.VERSION.SDK_INT);
          report.append(System.getProperty("line.separator"));
          // build IMEI and wifiMac
          if (context != null)
          {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            imei = DeviceInfo.getImei(context);
            report.append("IMEI:" + imei);
            report.append(System.getProperty("line.separator"));
            // The MAC line is written only when getConnectionInfo returns non-null.
            if (wifiMgr.getConnectionInfo() != null)
            {
              wifiMac = wifiMgr.getConnectionInfo().getMacAddress();
              report.append("MacAddress:" + wifiMac);
              report.append(System.getProperty("line.separator"));
            }
          }
          // first line: android version, second line: phone model, rest: error report
          reportReader = new BufferedReader(new FileReader(reportName));
          String line = null;
          while ((line = reportReader.readLine()) != null)
          {
            // The first line read goes to androidVersion and the second to phoneModel; a file with
            // fewer lines leaves those fields null.
            if (androidVersion == null)
              androidVersion = line;
            else if (phoneModel == null)
              phoneModel = line;
            else
            {
              report.append(line);
              report.append(System.getProperty("line.separator"));
            }
          }
          reportReader.close();
          String errorReport = report.toString();
          // send report request
          HttpClient httpClient = new DefaultHttpClient();
          HttpPost httpPost = new HttpPost(CrashConfig.uploadUrl);
          List<NameValuePair> postData = new ArrayList<NameValuePair>();
          postData.add(new BasicNameValuePair("package_name", CrashConfig.packageName));
          postData.add(new BasicNameValuePair("package_version", reportPackageVersion));
          postData.add(new BasicNameValuePair("phone_model", phoneModel));
          postData.add(new BasicNameValuePair("android_version", androidVersion));
          postData.add(new BasicNameValuePair("stacktrace", errorReport));
          UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
          httpPost.setEntity(entity);
          // The response is not read, and any exception here jumps to the catch, so reports after
          // the failing one are not sent.
          httpClient.execute(httpPost);
          // Each report uses its own client, which is shut down after its single request.
          httpClient.getConnectionManager().shutdown();
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        // Reads the cached list, so these are the same names the loop above used.
        String reports[] = listReports();
        for (int i = 0; i < reports.length; i++)
          new File(CrashConfig.crashDir + "/" + reports[i]).delete();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Records the context and fills CrashConfig, including crashDir from the app's files directory,
   * then starts the upload asynchronously; the return value only says whether reports existed at
   * install time and does not wait for the upload.
   */
  public static boolean install(Context context)
  {
    boolean hasReports = false;
    CrashHandler.context = context;
    PackageManager pm = context.getPackageManager();
    try
    {
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      CrashConfig.versionName = pi.versionName;
      CrashConfig.packageName = pi.packageName;
      // If getPackageInfo throws, none of these fields are set, and crashDir keeps its earlier
      // value.
      CrashConfig.crashDir = context.getFilesDir().getAbsolutePath(); // default
                                                                      // crash
                                                                      // dir
      CrashConfig.phoneModel = Build.MODEL;
      CrashConfig.androidVersion = Build.VERSION.RELEASE;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }

    // This first call fills the reportFiles cache that the upload thread then reads.
    if (listReports().length > 0)
      hasReports = true;

    // Upload in a new Thread
    new Thread()
    {
      public void run()
      {
        uploadReports();
      }
    }.start();

    return hasReports;
  }

  private static String[] listReports()
  {
    String reports[] = null;
    if (reportFiles != null)
    {
      reports = reportFiles;
    }
    else
    {
      // mkdir creates the directory when it is missing; the filter keeps only names ending in
      // ".stacktrace".
      File dir = new File(CrashConfig.crashDir + "/");
      dir.mkdir();
      reports = dir.list(new FilenameFilter()
      {
        public boolean accept(File dir, String name)
        {
          return name.endsWith(".stacktrace");
        }
      });
      reportFiles = reports;
    }
    return reports;
  }
}
