/*
 * Shows each file in the caller's list as a small bitmap, decoded when its row is bound. The list
 * is kept by reference, not copied, so addPhoto and a long-press delete also change the caller's
 * list. Each change is reported to the RecyclerView at its exact position.
 */
package app.adapters;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import it.fenletec.gea5.smat.R;

import java.io.File;
import java.util.List;

/**
 * Grid of photo thumbnails read from their files. Unless read-only, a long press deletes the
 * photo file and drops it from the grid.
 */
public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.PhotoHolder> {

    private final List<File> photos;
    private final boolean readOnly;

    public PhotoListAdapter(List<File> photos, boolean readOnly) {
        this.photos = photos;
        this.readOnly = readOnly;
    }

    public void addPhoto(File photo) {
        photos.add(photo);
        notifyItemInserted(photos.size() - 1);
    }

    public int getPhotoCount() {
        return photos.size();
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PhotoHolder holder, int position) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes every fourth pixel in each direction, so a 4000x3000 photo
        // becomes a 1000x750 bitmap, one sixteenth of the memory.
        options.inSampleSize = 4;
        holder.image.setImageBitmap(BitmapFactory.decodeFile(photos.get(position).getAbsolutePath(), options));
        if (!readOnly) {
            holder.itemView.setOnLongClickListener(v -> {
                // The position is read when the row is pressed, not captured at bind time, because
                // earlier removals shift the rows below.
                int index = holder.getAdapterPosition();
                // The list shrinks before notifyItemRemoved, so the item count the RecyclerView
                // reads afterwards already matches.
                photos.remove(index).delete();
                notifyItemRemoved(index);
                return true;
            });
        }
    }

    @Override
    public int getItemCount() {
        return photos.size();
    }

    static class PhotoHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        PhotoHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.photoImage);
        }
    }
}
