/*
 * Wraps an ImageEditor in a screen whose four buttons are forwarded to a callback, and passes
 * pictures, mode changes, result requests and resets through to the editor. The editor and root
 * fields are set only in onCreateView, so that must have run before addImageBitmap, setEditorMode,
 * getResult or reset is called. setEditorMode keeps the buttons in step with the mode: add, done
 * and back show in EDIT, and undone shows otherwise.
 */
package com.jallevan.editor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jallevan.perfectshoes.R;

/**
 * The editor screen: the ImageEditor with its add, done and back buttons (EDIT mode) and undone
 * (FINAL mode), each handed to the callback.
 */
public class ImageEditorFragment extends Fragment implements View.OnClickListener {

    public interface ImageEditorCallback {
        void ImageEditorAdd();
        void ImageEditorDone();
        void ImageEditorUnDone();
        void ImageEditorBack();
    }

    private ImageEditorCallback callback = null;
    private ImageEditor editor;
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.image_editor, container, false);
        editor = root.findViewById(R.id.image_editor);
        for (int id : new int[]{R.id.add, R.id.done, R.id.back, R.id.undone})
            root.findViewById(id).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive before setCallback, or after it was given null, are dropped.
        if (callback == null) return;
        int id = view.getId();
        // Any id other than add, done and back falls to ImageEditorUnDone; among the wired
        // buttons, that is only undone.
        if (id == R.id.add) callback.ImageEditorAdd();
        else if (id == R.id.done) callback.ImageEditorDone();
        else if (id == R.id.back) callback.ImageEditorBack();
        else callback.ImageEditorUnDone();
    }

    public void setCallback(ImageEditorCallback callback) {
        this.callback = callback;
    }

    // With asItem false the picture becomes the fixed background; otherwise it is a movable item.
    public void addImageBitmap(Bitmap bitmap, boolean asItem) {
        if (asItem) editor.addItem(bitmap);
        else editor.setBackgroundBitmap(bitmap);
    }

    public void addImageResource(int resId) {
        // By default a resource becomes a movable item, not the background.
        addImageResource(resId, true);
    }

    public void addImageResource(int resId, boolean asItem) {
        addImageBitmap(BitmapFactory.decodeResource(getResources(), resId), asItem);
    }

    public void setEditorMode(ImageEditor.Mode mode) {
        editor.setMode(mode);
        int edit = mode == ImageEditor.Mode.EDIT ? View.VISIBLE : View.GONE;
        root.findViewById(R.id.add).setVisibility(edit);
        root.findViewById(R.id.done).setVisibility(edit);
        root.findViewById(R.id.back).setVisibility(edit);
        // Undone gets the opposite of the other three: GONE in EDIT, VISIBLE in FINAL.
        root.findViewById(R.id.undone).setVisibility(edit == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    public Bitmap getResult() {
        return editor.getResult();
    }

    public void reset() {
        editor.reset();
        // editor.reset already sets EDIT, but only setEditorMode restores the buttons' visibility,
        // so both calls are needed.
        setEditorMode(ImageEditor.Mode.EDIT);
    }
}
