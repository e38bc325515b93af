/*
 * Feeds a list view of detail rows, each with a name, a size line, an icon and a checkbox, from
 * one of two sources picked by the constructor: plain files or UserDataModel entries. The check
 * flag records which constructor ran, and getCount and getView follow it for the adapter's
 * lifetime. In model mode the key string picks the row icon (a video frame, an audio or document
 * drawable, or an APK's own icon) and whether a date is shown. In model mode each checkbox toggle
 * is also written back into its entry in listt.
 */
package com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.R;
import com.talrivik.smart.manager.battery.saver.ramcleaner.appmanager.device.manager.modelobjects.UserDataModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DetailAdapter extends BaseAdapter {
    /**
     * True when built from files and false when built from models; set only in the constructors.
     */
    boolean check;
    String key;
    List<File> list;
    /**
     * Model-mode entries, left as an empty list in file mode; the checkbox listener writes each
     * row's checked state here.
     */
    public ArrayList<UserDataModel> listt = new ArrayList<>();
    private final Context context;


    public DetailAdapter(Context context,
                         List<File> listModels) {
        this.list = listModels;
        this.context = context;
        check = true;
    }


    /**
     * Model mode uses key to choose the row icon and whether a date line appears.
     */
    public DetailAdapter(Context context,
                         ArrayList<UserDataModel> listModels, String ky) {
        this.listt = listModels;
        this.context = context;
        check = false;
        key = ky;
    }

    @Override
    public int getCount() {

        if (check)
            return list.size();
        else {
            return listt.size();
        }
    }

    @Override
    public Object getItem(int position) {

        // Returns the position itself, boxed as an Integer, rather than the file or model at that
        // position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A row and its holder are built only when no recycled view is offered, so the checkbox
        // listener is attached once and serves every later position that view is reused for.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.detail_row_layout, parent, false);
            viewHolder.name = convertView.findViewById(R.id.name);
            viewHolder.size = convertView.findViewById(R.id.size);
            viewHolder.icon = convertView.findViewById(R.id.img);
            viewHolder.checkBox = convertView.findViewById(R.id.checkbox);
            viewHolder.checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Reads the position from the checkbox tag rather than a captured
                            // variable, because the view may since have been rebound to another
                            // row.
                            int getPosition = (Integer) buttonView.getTag();
                            // File mode keeps no selection state, so toggles there are not
                            // recorded anywhere.
                            if (!check)
                                listt.get(getPosition).setChecked(
                                        buttonView.isChecked());

                        }
                    });
            convertView.setTag(viewHolder);
            convertView.setTag(R.id.checkbox, viewHolder.checkBox);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Must run before setChecked below, because setChecked fires the listener, which uses this
        // tag to pick the model entry to update.
        viewHolder.checkBox.setTag(position);
        if (check) {
            // File rows set only the name; the size text and icon keep whatever the view already
            // holds.
            viewHolder.name.setText(list.get(position).getName());

        } else {
            viewHolder.name.setText(listt.get(position).getName());
            viewHolder.checkBox.setChecked(listt.get(position).isChecked());
            // key must be non-null in model mode since equals is called on it; every key except
            // app shows a date and size line.
            if (!key.equals("app")) {
                SimpleDateFormat sdfNeed = new SimpleDateFormat("MM/dd/yyyy");
                // getModifiedtime must hold a decimal millisecond count or parseLong throws; the
                // formatted date and the size are joined by two spaces.
                viewHolder.size.setText(sdfNeed.format(Long.parseLong(listt.get(position).getModifiedtime())) + "  " + listt.get(position).getSize());
            }
            if (key.equals("vid")) {
                // Video rows show a frame decoded from the file itself, loaded at a tenth of full
                // size and center-cropped into the icon.
                Glide.with(context).load(Uri.fromFile(new File(listt.get(position).getpath()))).asBitmap().thumbnail(0.1f).centerCrop().into(viewHolder.icon);
            } else if (key.equals("audio")) {
                viewHolder.icon.setImageResource(R.drawable.audio);
            } else if (key.equals("doc")) {
                viewHolder.icon.setImageResource(R.drawable.doc);
            } else if (key.equals("app")) {
                String apkPath = listt.get(position).getpath();
                PackageManager mpm = context.getPackageManager();
                final PackageInfo packageInfo = mpm.getPackageArchiveInfo(
                        apkPath, 0);
                // Pointing both source dirs at the file lets loadIcon and loadLabel read resources
                // from the archive. An unreadable archive gets no icon.
                Drawable icon = null;
                if (packageInfo != null) {
                    packageInfo.applicationInfo.sourceDir = apkPath;
                    packageInfo.applicationInfo.publicSourceDir = apkPath;
                    icon = packageInfo.applicationInfo.loadIcon(mpm);
                }
                try {
                    // Glide loads an empty string, so the APK icon stays as the placeholder.
                    Glide.with(context).load("").placeholder(icon).into(viewHolder.icon);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // APK rows show only the size, with no date.
                viewHolder.size.setText(listt.get(position).getSize());
            }
        }

        return convertView;
    }

    class ViewHolder {
        private TextView name;
        private TextView size;
        private ImageView icon;
        private CheckBox checkBox;
    }

}
