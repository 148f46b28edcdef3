package de.braranex.avril.ui.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import de.braranex.avril.R;
import de.braranex.avril.util.AttachmentsHelper;
import de.braranex.avril.util.attachment.ImageFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the files the sync downloaded into a job's attachments directory, each with a thumbnail
 * and its name. A click opens the file in a viewer app.
 */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.ViewHolder> {

    private final ImageFetcher mImageFetcher;
    private final List<File> mFiles = new ArrayList<File>();

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView mThumbnail;
        final TextView mFileName;

        public ViewHolder(View itemView) {
            super(itemView);
            mThumbnail = itemView.findViewById(R.id.attachment_thumbnail);
            mFileName = itemView.findViewById(R.id.attachment_file_name);
        }
    }

    /**
     * The files are read here, so getItemCount is right after construction.
     *
     * @param jobId remote id of the job, which names its attachments directory
     */
    public AttachmentAdapter(ImageFetcher imageFetcher, long jobId) {
        mImageFetcher = imageFetcher;
        File[] files = new File(AttachmentsHelper.calcAttachmentsDirName(jobId)).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    mFiles.add(file);
                }
            }
            Collections.sort(mFiles);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.attachment_list_item, parent, false);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFile(v.getContext(), (String) v.getTag(AttachmentsHelper.VIEW_TAG_FILENAME));
            }
        });
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        File file = mFiles.get(position);
        holder.itemView.setTag(AttachmentsHelper.VIEW_TAG_FILENAME, file.getAbsolutePath());
        holder.mFileName.setText(file.getName());
        mImageFetcher.loadImage(file.getAbsolutePath(), holder.mThumbnail);
    }

    @Override
    public int getItemCount() {
        return mFiles.size();
    }

    /**
     * The file is handed out through the app's FileProvider with read permission; the MIME type
     * comes from the file extension.
     */
    private static void openFile(Context context, String fileName) {
        Uri uri = FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".provider",
                new File(fileName));
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt(fileName));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_handler_for_file, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * "/a/photo.JPG" gives "jpg"; a name with no dot gives null.
     */
    private static String fileExt(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? null : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
