/*
 * Shows a storage summary screen with five tiles, for images, video, audio, documents and
 * installed apps; each tile opens DetailActivity with a category key. Every onResume recomputes
 * the three media totals on the main thread: it queries the MediaStore for file paths, collects
 * the distinct parent folders in a sorted set, and sums the matching files in those folders by
 * extension. Document sizes come from a recursive walk of external storage that fills mDocList.
 * The app count comes from AsyncApkSize, which fills mApkList off the main thread behind a
 * progress dialog, and bytesToHuman formats every byte total.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.R;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects.UserDataModel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class UserDataActivity extends AppCompatActivity {

    LinearLayout image_layout, video_layout, audio_layout, apps_layout, doc_layout;
    private ArrayList<UserDataModel> songsList = new ArrayList<UserDataModel>();
    private ArrayList<String> imageList = new ArrayList<String>();

    TextView mImageSize, mAudioSize, mVideoSize, mApkSize, mDocSize;

    /**
     * Holds one model per document file found by getDocFilesSize, with only the size set, as a
     * byte count in decimal string form.
     */
    ArrayList<UserDataModel> mDocList = new ArrayList<UserDataModel>();
    /**
     * Replaced wholesale by the background task's result; onResume clears it before starting a new
     * task.
     */
    ArrayList<UserDataModel> mApkList = new ArrayList<UserDataModel>();
    /**
     * The task started by the latest onResume; onDestroy reaches its dialog through this field.
     */
    AsyncApkSize mApkSizeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_data1);

        // initialize must run before action, since action attaches listeners to the layouts that
        // initialize looks up.
        initialize();
        action();

        AdView mAdView = findViewById(R.id.adView);
        AdRequest mAdRequest = new AdRequest.Builder()
                .build();
        // findViewById returns null when the layout has no view with this id, and loading is then
        // skipped.
        if (mAdView!=null)
            mAdView.loadAd(mAdRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The media totals are computed here rather than in onCreate, so they refresh each time
        // the screen comes back to the front.
        mVideoSize.setText(getvideo());
        mImageSize.setText(getImageSize());
        mAudioSize.setText(getaudio());

        // Cleared first because getDocFilesSize only appends; without this, each resume would add
        // the same files again and double the total.
        mDocList.clear();
        getDocFilesSize(Environment.getExternalStorageDirectory());
        long totalSize=0;
        for (int i = 0; i < mDocList.size(); i++) {
            // Each entry's size is the decimal string written by getDocFilesSize, so parsing it
            // gives bytes back; files of 1500 and 2596 bytes sum to 4096, which is shown as 4 KB.
            totalSize =totalSize+ Long.parseLong(mDocList.get(i).getSize());
        }
        mDocSize.setText(bytesToHuman(totalSize));

        mApkList.clear();
        // A fresh task is made on each resume because an AsyncTask instance can be executed only
        // once.
        mApkSizeTask = new AsyncApkSize();
        mApkSizeTask.execute();


    }

    @Override
    protected void onDestroy() {
        // The loading dialog belongs to this screen's window, so it closes with the screen.
        if (mApkSizeTask != null) {
            mApkSizeTask.pdLoading.dismiss();
        }
        super.onDestroy();
    }


    private void initialize() {

        image_layout = findViewById(R.id.images_layout);
        video_layout = findViewById(R.id.videos_layout);
        audio_layout = findViewById(R.id.audio_layout);
        apps_layout = findViewById(R.id.application_layout);
        doc_layout = findViewById(R.id.document_layout);

        mImageSize = findViewById(R.id.mImageSize);
        mAudioSize = findViewById(R.id.mAudioSize);
        mVideoSize = findViewById(R.id.mVideoSize);
        mApkSize = findViewById(R.id.mApkSize);
        mDocSize = findViewById(R.id.mDocSize);
    }

    /**
     * Returns the total size of audio files, formatted by bytesToHuman, found in each folder that
     * the MediaStore lists as holding at least one audio item.
     */
    public String getaudio() {
        Uri mAudUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String searchProjection[] = new String[]{MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.MIME_TYPE};

        // A TreeSet keeps each folder once however many tracks it holds, so no folder is summed
        // twice.
        SortedSet<String> directories = new TreeSet<String>();
        String[] dirs = null;
        Cursor cursor = null;


        if (mAudUri != null) {
            cursor = getContentResolver().query(mAudUri, searchProjection, null, null, null);
        }

        // moveToFirst is false for an empty result, which leaves dirs null and the set empty; the
        // summing loop then runs zero times and the result is 0 byte.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String file = cursor.getString(0);

                // Cuts at the last slash to get the folder, so /sdcard/Music/a.mp3 gives
                // /sdcard/Music.
                String path = file.substring(0, file.lastIndexOf("/"));

                try {
                    directories.add(path);
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());

            dirs = new String[directories.size()];
            directories.toArray(dirs);
        }
        if (cursor != null) {
            cursor.close();
        }

        long mAudioSize=0;

        // dirs holds the set's entries in sorted order, so index i stays within it.
        for (int i = 0; i < directories.size(); i++) {
            File file = new File(dirs[i]);
            File[] listFile = file.listFiles();

            if(listFile!=null) {

                for (File f : listFile) {
                    try {
                        if (f.isDirectory()) {
                            listFile = f.listFiles();
                        }
                        // Names are matched by substring in all-lower or all-upper case only, so
                        // clip.mp3.part matches while a.Mp3 does not.
                        if (f.getName().contains(".mp3") || f.getName().contains(".MP3") || f.getName().contains(".3gp") || f.getName().contains(".3GP") || f.getName().contains(".wav") ||
                                f.getName().contains(".WAV") || f.getName().contains(".aac") || f.getName().contains(".AAC") || f.getName().contains(".m4a") || f.getName().contains(".M4A") || f.getName().contains(".ogg") || f.getName().contains(".OGG")) {

                            mAudioSize = mAudioSize + f.length();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


        }

        return bytesToHuman(mAudioSize);
    }

    /**
     * Binds each tile to DetailActivity and passes its category in the extra named key: doc, app,
     * vid, audio or img.
     */
    private void action() {

        doc_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent in = new Intent(getBaseContext(), DetailActivity.class);
                in.putExtra("key", "doc");
                startActivity(in);

            }
        });

        apps_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent in = new Intent(getBaseContext(), DetailActivity.class);
                in.putExtra("key", "app");
                startActivity(in);

            }
        });

        video_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent in = new Intent(getBaseContext(), DetailActivity.class);
                in.putExtra("key", "vid");
                startActivity(in);

            }
        });
        audio_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent in = new Intent(getBaseContext(), DetailActivity.class);
                in.putExtra("key", "audio");
                startActivity(in);

            }
        });
        image_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getBaseContext(), DetailActivity.class);
                in.putExtra("key", "img");
                startActivity(in);
            }
        });

    }

    /**
     * Walks parentDir depth first and returns every .pdf, .txt or .log file below it. As a side
     * effect it appends one size-only model per such file to mDocList, and onResume uses only that
     * side effect.
     */
    private List<File> getDocFilesSize(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        // unreadable directories return null
        if (files == null) {
            return inFiles;
        }


        for (File file : files) {
            if (file.isDirectory()) {
                // Recursion depth follows folder nesting, and each subfolder's results are merged
                // into this level's list.
                inFiles.addAll(getDocFilesSize(file));
            } else {
                // endsWith is case sensitive, so files ending in .PDF or .TXT are not counted.
                if (file.getName().endsWith(".pdf") || file.getName().endsWith(".txt") || file.getName().endsWith(".log")
                        ) {
                    inFiles.add(file);
                    UserDataModel userDataModel = new UserDataModel();
                    // Stored as a string to match the model's setter; onResume turns it back into
                    // bytes with Long.parseLong.
                    userDataModel.setSize(String.valueOf(file.length()));
                    mDocList.add(userDataModel);
                }
            }

        }
        return inFiles;

    }

    /**
     * Builds one model per user-installed app, skipping system apps, updated system apps and this
     * app itself. Each size lookup can block for up to five seconds, which is why AsyncApkSize
     * calls this from its worker thread.
     */
    public ArrayList<UserDataModel> getintalledApps() {
        ArrayList<UserDataModel> res = new ArrayList<UserDataModel>();

        PackageManager packageManager = getPackageManager();
        List<ApplicationInfo> applist = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);


        // Starts with zero permits, so tryAcquire waits until the callback releases one.
        final Semaphore mCodeSizeSemaphore = new Semaphore(0, true);

        for (ApplicationInfo applicationInfo : applist) {
            // An app with either system flag set is left out.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)

                continue;
            else if (applicationInfo.packageName.equals(getPackageName())) {
                continue;
            }

            final UserDataModel userDataModel = new UserDataModel();
            userDataModel.setFilename(packageManager.getApplicationLabel(applicationInfo).toString());
            userDataModel.setPkgname(applicationInfo.packageName);
            userDataModel.setFilepath(applicationInfo.sourceDir);


            // A one-element array lets the anonymous callback write a result that the enclosing
            // method reads, because captured locals must be final.
            final String[] mSize = new String[1];
            try {
                // getPackageSizeInfo is a hidden API, so it is called through reflection
                Method getPackageSizeInfo = packageManager.getClass().getMethod(
                        "getPackageSizeInfo", String.class,
                        IPackageStatsObserver.class);


                // The observer is called back on a binder thread, so each app waits for its size.
                getPackageSizeInfo.invoke(packageManager, applicationInfo.packageName, new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) throws RemoteException {
                        // Adds code, data and cache bytes into one display string; 10 MB + 2 MB +
                        // 512 KB is 13107200 bytes, which gives 12.5 MB.
                        mSize[0] = bytesToHuman(pStats.codeSize + pStats.dataSize + pStats.cacheSize);
                        mCodeSizeSemaphore.release();
                    }
                });
                // Waits at most five seconds for the callback. If it has not arrived, or
                // reflection throws, mSize[0] is still null when it is stored in the model.
                mCodeSizeSemaphore.tryAcquire(5, TimeUnit.SECONDS);
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }

            userDataModel.setSize(mSize[0]);
            userDataModel.setType(" apk");
            res.add(userDataModel);
        }
        return res;
    }

    /**
     * Uses the same folder-based scan as getaudio with image extensions, but queries through
     * managedQuery and orders rows newest first by date taken.
     */
    public String getImageSize() {

        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String searchProjection[] = new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_TAKEN};

        SortedSet<String> directories = new TreeSet<String>();
        String[] dirs = null;
        Cursor cursor = null;

        if (mImageUri != null) {
            // managedQuery hands the cursor to the activity, which manages it over the activity's
            // lifecycle, so this method does not close it.
            cursor = managedQuery(mImageUri, searchProjection, null, null,
                    "datetaken DESC");
        }

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String file = cursor.getString(0);


                String path = file.substring(0, file.lastIndexOf("/"));
                try {
                    directories.add(path);
                } catch (Exception e) {
                }
            } while (cursor.moveToNext());

            dirs = new String[directories.size()];
            directories.toArray(dirs);
        }

        long mImageSize = 0;

        // When the query returns no rows the set is empty and this loop is skipped, so a null dirs
        // is never indexed.
        for (int i = 0; i < directories.size(); i++) {
            File file = new File(dirs[i]);
            File[] listFile = file.listFiles();

            if (listFile != null) {

                for (File f : listFile) {
                    try {
                        if (f.isDirectory()) {
                            listFile = f.listFiles();
                        }
                        if (f.getName().contains(".jpg") || f.getName().contains(".JPG") || f.getName().contains(".jpeg") ||
                                f.getName().contains(".JPEG") || f.getName().contains(".png") || f.getName().contains(".PNG") ||
                                f.getName().contains(".gif") || f.getName().contains(".GIF") || f.getName().contains(".bmp")
                                || f.getName().contains(".BMP")) {

                            mImageSize = mImageSize + f.length();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return bytesToHuman(mImageSize);
    }


    /**
     * Works like getaudio with video extensions, and closes its cursor before returning.
     */
    public String getvideo() {

        Uri mVideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String searchProjection[] = new String[]{MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.MIME_TYPE};

        String[] dirs = null;
        Cursor cursor = null;
        SortedSet<String> directories = new TreeSet<String>();

        if (mVideoUri != null)
            cursor = getContentResolver().query(mVideoUri, searchProjection, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String file = cursor.getString(0);


                String path = file.substring(0, file.lastIndexOf("/"));

                try {
                    directories.add(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());

            dirs = new String[directories.size()];
            directories.toArray(dirs);
        }

        long mVideoSize = 0;

        for (int i = 0; i < directories.size(); i++) {

            if (dirs != null) {
                File file = new File(dirs[i]);
                File[] listFile = file.listFiles();

                if (listFile != null) {

                    for (File f : listFile) {
                        try {
                            if (f.isDirectory()) {
                                listFile = f.listFiles();
                            }
                            // Checks the lower- and upper-case forms of four video extensions by
                            // substring; .3gp names are counted by getaudio, not here.
                            if (f.getName().contains(".mp4") || f.getName().contains(".MP4") || f.getName().contains(".flv") || f.getName().contains(".FLV") || f.getName().contains(".mkv") ||
                                    f.getName().contains(".MKV") || f.getName().contains(".wmv") || f.getName().contains(".WMV")) {

                                mVideoSize = mVideoSize + f.length();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        if (cursor != null)
            cursor.close();

        return bytesToHuman(mVideoSize);
    }

    /**
     * Formats with at most two decimals and drops trailing zeros, using the default locale's
     * separator: 2.0 gives 2 and 1.236 gives 1.24.
     */
    public static String floatForm(double d) {
        return new DecimalFormat("#.##").format(d);
    }


    /**
     * Picks the largest binary unit that is not above size and divides by it. For example, 1536 is
     * at least Kb and below Mb, so it returns 1.5 KB, while 1023 stays 1023 byte. Negative sizes
     * fall into the first branch and print as bytes.
     */
    public static String bytesToHuman(long size) {
        long Kb = 1 * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        if (size < Kb) return floatForm(size) + " byte";
        if (size >= Kb && size < Mb) return floatForm((double) size / Kb) + " KB";
        if (size >= Mb && size < Gb) return floatForm((double) size / Mb) + " MB";
        if (size >= Gb && size < Tb) return floatForm((double) size / Gb) + " GB";
        if (size >= Tb && size < Pb) return floatForm((double) size / Tb) + " TB";
        if (size >= Pb && size < Eb) return floatForm((double) size / Pb) + " PB";
        if (size >= Eb) return floatForm((double) size / Eb) + " EB";

        return "???";
    }


    /**
     * Loads the installed-app list on a worker thread. onPreExecute shows the dialog on the main
     * thread, doInBackground runs getintalledApps, and onPostExecute hides the dialog and writes
     * the tile text.
     */
    private class AsyncApkSize extends AsyncTask<Void, Void, Void> {
        /**
         * Built with the activity as its context when the task is constructed in onResume, on the
         * main thread.
         */
        ProgressDialog pdLoading = new ProgressDialog(UserDataActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdLoading.setMessage("\tLoading...");
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses the
            // dialog.
            pdLoading.setCancelable(false);
            pdLoading.show();

        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Assigned on the worker thread and read in onPostExecute on the main thread;
            // AsyncTask orders the two so the new list is visible there.
            mApkList = getintalledApps();


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            pdLoading.dismiss();
            // The tile shows how many apps there are, not their sizes.
            mApkSize.setText(mApkList.size() + " " + getString(R.string.apps));
            // Logs each app's name, path, package, size and type under the apk tag, one line per
            // field.
            for (int i=0;i<mApkList.size();i++){
                Log.d("apk",String.valueOf(mApkList.get(i).getName()));
                Log.d("apk",String.valueOf(mApkList.get(i).getpath()));
                Log.d("apk",String.valueOf(mApkList.get(i).getPkgname()));
                Log.d("apk",String.valueOf(mApkList.get(i).getSize()));
                Log.d("apk",String.valueOf(mApkList.get(i).getType()));


            }



        }

    }
}
