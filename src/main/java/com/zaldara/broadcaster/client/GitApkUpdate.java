/*
 * Fetches, checks and installs a newer APK of this app through root. readManifest reads a
 * size-capped JSON manifest. download writes the APK to a .part file and moves it into place only
 * after its size and SHA-256 match. verifyPackage compares the file against the installed app, and
 * installRoot runs pm install through su. Every request goes through open, which refuses URLs
 * outside the update host's release folder.
 */
package com.zaldara.broadcaster.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.json.JSONObject;

final class GitApkUpdate {
    interface Progress { void received(long bytes, long total); }

    // Only plain HTTPS requests to the release folder of the update host are accepted.
    static boolean trustedUrl(URL url) {
        return "https".equals(url.getProtocol()) && "git.vendor.example".equals(url.getHost()) && url.getUserInfo()==null &&
          (url.getPort()==-1 || url.getPort()==443) && url.getQuery()==null && url.getRef()==null &&
          url.getPath().startsWith("/owner/app-downloads/raw/branch/main/edge-client/android/");
    }
    /**
     * Any status other than 200 becomes an IOException, and redirects are not followed, so a 3xx
     * reply fails here instead of leading off the allowed host.
     */
    private static HttpURLConnection open(URL url) throws IOException {
        if (!trustedUrl(url)) throw new IOException("Untrusted update URL");
        HttpURLConnection c=(HttpURLConnection)url.openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(false);
        if (c.getResponseCode()!=HttpURLConnection.HTTP_OK) { int code=c.getResponseCode(); c.disconnect(); throw new IOException("Update HTTP "+code); }
        return c;
    }
    static JSONObject readManifest(URL url) throws Exception {
        HttpURLConnection c=open(url);
        try (InputStream in=c.getInputStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()) {
            // Reading fails once the body would exceed 65536 bytes, before the oversized chunk is
            // written.
            byte[] b=new byte[4096]; int n; while((n=in.read(b))!=-1){ if(out.size()+n>65536) throw new IOException("Manifest too large"); out.write(b,0,n);}
            return new JSONObject(out.toString("UTF-8"));
        } finally { c.disconnect(); }
    }
    static void verifyFile(File file, long bytes, String sha256) throws Exception {
        // The size must be in 1..536870912 bytes (512 MiB), the checksum must be 64 hex digits,
        // and the file length must match before hashing starts.
        if (bytes<=0 || bytes>512L*1024*1024 || !sha256.matches("[a-fA-F0-9]{64}") || file.length()!=bytes)
            throw new IOException("Invalid APK size or checksum metadata");
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        try (InputStream in=new FileInputStream(file)) { byte[] b=new byte[65536]; int n; while((n=in.read(b))!=-1) digest.update(b,0,n); }
        StringBuilder hex=new StringBuilder(); for(byte v:digest.digest()) hex.append(String.format(Locale.US,"%02x",v&255));
        if(!hex.toString().equalsIgnoreCase(sha256)) throw new IOException("APK SHA-256 mismatch");
    }
    static void download(URL url, File target, long bytes, String sha256) throws Exception { download(url,target,bytes,sha256,(received,total)->{}); }
    static void download(URL url, File target, long bytes, String sha256, Progress progress) throws Exception {
        if (bytes<=0 || bytes>512L*1024*1024 || !sha256.matches("[a-fA-F0-9]{64}")) throw new IOException("Invalid APK metadata");
        // An existing target that still verifies is reused and reported as fully received; one
        // that fails verification is deleted and downloaded again.
        if(target.exists()) try { verifyFile(target,bytes,sha256); progress.received(bytes,bytes); return; } catch(Exception stale) { target.delete(); }
        File part=new File(target.getPath()+".part"); HttpURLConnection c=open(url);
        try (InputStream in=c.getInputStream(); FileOutputStream out=new FileOutputStream(part)) {
            byte[] b=new byte[65536]; long total=0; int n;
            // The download stops as soon as the running total passes the declared size, so the
            // part file never grows beyond it.
            while((n=in.read(b))!=-1) { total+=n; if(total>bytes) throw new IOException("APK exceeds declared size"); out.write(b,0,n); progress.received(total,bytes); }
            out.getFD().sync();
        } catch(Exception failed) { part.delete(); throw failed; }
        finally { c.disconnect(); }
        // The part file is deleted in the finally block; after a successful rename nothing remains
        // under that name, so only a failed check or a failed rename leaves a file to remove.
        try { verifyFile(part,bytes,sha256); if(!part.renameTo(target)) throw new IOException("Cannot finalize APK"); }
        finally { part.delete(); }
    }
    static void verifyPackage(Context context, File file, int expectedCode) throws Exception {
        PackageManager pm=context.getPackageManager(); PackageInfo current=pm.getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
        PackageInfo update=pm.getPackageArchiveInfo(file.getPath(),PackageManager.GET_SIGNATURES);
        // The update must keep the package name, carry exactly the expected version code and be
        // strictly newer than the installed version.
        if(update==null || !current.packageName.equals(update.packageName) || update.versionCode!=expectedCode || update.versionCode<=current.versionCode) throw new IOException("APK package/version mismatch");
        if(Build.VERSION.SDK_INT>=24 && update.applicationInfo.minSdkVersion>Build.VERSION.SDK_INT) throw new IOException("APK requires newer Android");
        try (ZipFile zip=new ZipFile(file)) { if(zip.getEntry("lib/arm64-v8a/libitscreen_arm64-v8a.so")==null) throw new IOException("APK lacks ARM64 client library"); }
        // Certificates are compared as sets, so order and duplicates do not matter, and an APK
        // with no signatures is refused.
        if(update.signatures==null||current.signatures==null||update.signatures.length==0||!new HashSet<>(Arrays.asList(current.signatures)).equals(new HashSet<>(Arrays.asList(update.signatures))))
            throw new IOException("APK signing certificate differs from installed client");
    }
    static String[] rootCommand(String genericSu, String command, File log) throws Exception {
        String[][] candidates={{genericSu,"-c"},{genericSu,"0","/system/bin/sh","-c"}};
        for(String[] prefix:candidates){
            String[] probe=Arrays.copyOf(prefix,prefix.length+1); probe[prefix.length]="id -u";
            // A candidate is accepted only if the id -u probe exits with 0 within 10 seconds and
            // the first line it writes to the log is exactly 0; the same array then carries the
            // real command in place of the probe.
            if(waitForExit(new ProcessBuilder(probe).redirectErrorStream(true).redirectOutput(log).start(),10000)==0){
                try (BufferedReader reader=new BufferedReader(new FileReader(log))) { if("0".equals(reader.readLine())) { probe[prefix.length]=command; return probe; } }
            }
        }
        throw new IOException("Root access unavailable: neither supported su command returned UID 0");
    }
    static int waitForExit(Process process, long milliseconds) throws Exception {
        long deadline=System.nanoTime()+milliseconds*1_000_000L;
        // exitValue throws while the process is still running, so the loop polls every 100 ms
        // until the deadline, then destroys the process and throws.
        while(true){ try { return process.exitValue(); } catch(IllegalThreadStateException running){
            if(System.nanoTime()>=deadline){ process.destroy(); throw new IOException("Root command timed out"); } Thread.sleep(100);
        }}
    }
    static void installRoot(File file) throws Exception {
        String staged="/data/local/tmp/"+file.getName(); File log=new File(file.getParentFile(),"update-install.log");
        // The exit status of pm install is kept in result, so the staged copy is removed whether
        // or not the install succeeded.
        String installAndRemove="cp '"+file.getPath()+"' '"+staged+"' && chmod 644 '"+staged+"' && pm install -r '"+staged+"'; result=$?; rm -f '"+staged+"'; exit $result";
        String[] command=rootCommand("su",installAndRemove,log); Process process=new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        if(waitForExit(process,120000)!=0) throw new IOException("Android installer rejected APK; see update-install.log");
    }
}
