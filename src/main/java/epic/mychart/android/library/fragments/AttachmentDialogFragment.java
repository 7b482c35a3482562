/*
 * Builds a list dialog of attachment sources from four flags stored in the fragment's arguments,
 * so the choices survive the fragment being recreated. onCreateDialog fills two parallel lists,
 * sources and their labels, in a fixed order: photos, then videos, then files. A tap maps the
 * item's position back to its source and passes it to the hosting activity.
 */
package epic.mychart.android.library.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.utilities.file.FileChooserType;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;

/**
 * Offers the ways of adding an attachment that are allowed (take or choose a photo or a video,
 * choose a file); the activity, a {@link FileUtil.FileChooserTypeSelectionListener}, hears the
 * choice.
 */
public class AttachmentDialogFragment extends DialogFragment {
    private static final String ARG_CAPTURE = "allowCapture";
    private static final String ARG_PHOTOS = "allowPhotos";
    private static final String ARG_VIDEOS = "allowVideos";
    private static final String ARG_FILES = "allowFiles";

    /**
     * Capture alone adds nothing; it only adds the take options when photos or videos are allowed
     * too. With all flags false, the dialog has no items.
     */
    public static AttachmentDialogFragment newInstance(boolean allowCapture, boolean allowPhotos, boolean allowVideos, boolean allowFiles) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_CAPTURE, allowCapture);
        args.putBoolean(ARG_PHOTOS, allowPhotos);
        args.putBoolean(ARG_VIDEOS, allowVideos);
        args.putBoolean(ARG_FILES, allowFiles);
        AttachmentDialogFragment fragment = new AttachmentDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // add keeps choices and labels in step, so position which in the shown list is the same
        // position in choices.
        final List<FileChooserType> choices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        if (args.getBoolean(ARG_PHOTOS)) {
            // For example, photos with capture gives Take photo then Choose photo, while photos
            // without capture gives only Choose photo.
            if (args.getBoolean(ARG_CAPTURE)) {
                add(choices, labels, FileChooserType.ImageTaker, R.string.wp_file_chooser_take_photo);
            }
            add(choices, labels, FileChooserType.ImageChooser, R.string.wp_file_chooser_choose_photo);
        }
        if (args.getBoolean(ARG_VIDEOS)) {
            if (args.getBoolean(ARG_CAPTURE)) {
                add(choices, labels, FileChooserType.VideoTaker, R.string.wp_file_chooser_take_video);
            }
            add(choices, labels, FileChooserType.VideoChooser, R.string.wp_file_chooser_choose_video);
        }
        if (args.getBoolean(ARG_FILES)) {
            add(choices, labels, FileChooserType.FileChooser, R.string.wp_file_chooser_choose_file);
        }
        return new AlertDialog.Builder(requireActivity())
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    // A host that is not a selection listener, or no attached activity, gets
                    // nothing, and the tap only closes the dialog.
                    if (getActivity() instanceof FileUtil.FileChooserTypeSelectionListener) {
                        ((FileUtil.FileChooserTypeSelectionListener) getActivity()).onFileChooserTypeSelected(choices.get(which));
                    }
                })
                .create();
    }

    private void add(List<FileChooserType> choices, List<String> labels, FileChooserType type, int labelRes) {
        choices.add(type);
        labels.add(getString(labelRes));
    }
}
