/*
 * Shows a PDF document as a vertical scroll of page images. newInstance stores the URI, title and
 * remote flag; onCreateView builds the scrolling container and starts load. load copies the
 * document to a new file in the cache directory on a background thread, then on the main thread
 * renders each page into a bitmap as wide as the screen, or shows an error text. The copy is
 * deleted afterwards. pages is null once the view is destroyed, and results that arrive after that
 * are dropped.
 */
package com.brivitra.patientengagement.core.pdfviewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Shows a PDF document page by page.
 */
public class PdfFragment extends Fragment {
    private static final String URI = "uri";
    private static final String TITLE = "title";
    private static final String IS_REMOTE = "isRemote";

    /**
     * The column of page images; it is non-null only between onCreateView and onDestroyView, and
     * the main-thread callback checks it.
     */
    private LinearLayout pages;

    /**
     * @param title    the screen's title; null keeps the activity's
     * @param isRemote the document is at a web address and is downloaded first
     */
    public static PdfFragment newInstance(Uri uri, String title, boolean isRemote) {
        Bundle args = new Bundle();
        args.putParcelable(URI, uri);
        args.putString(TITLE, title);
        args.putBoolean(IS_REMOTE, isRemote);
        PdfFragment fragment = new PdfFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public Uri getUri() {
        return requireArguments().getParcelable(URI);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        pages = new LinearLayout(inflater.getContext());
        pages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(pages);
        String title = requireArguments().getString(TITLE);
        if (title != null && getActivity() != null) {
            getActivity().setTitle(title);
        }
        load();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pages = null;
    }

    private void load() {
        final Uri uri = getUri();
        final boolean remote = requireArguments().getBoolean(IS_REMOTE);
        // A random name keeps two loads, even of the same URI, from writing to the same file.
        final File file = new File(requireContext().getCacheDir(), "document-" + UUID.randomUUID() + ".pdf");
        final Handler main = new Handler(Looper.getMainLooper());
        // Downloading and copying run off the main thread; a new single-thread executor is made
        // for each load.
        Executors.newSingleThreadExecutor().execute(() -> {
            boolean ok = copy(uri, remote, file);
            // Rendering adds views, so the result is posted back to the main looper.
            main.post(() -> {
                if (pages != null) {
                    if (ok) {
                        render(file);
                    } else {
                        showError();
                    }
                }
                // The copy is deleted whatever happened, including when the view was gone and
                // nothing was rendered.
                file.delete();
            });
        });
    }

    /**
     * Copies the document into the file, from the URL when remote or through the content resolver
     * otherwise. It returns false on any IOException or RuntimeException, such as a failed
     * connection or a null stream, and any partly written file is deleted by load.
     */
    private boolean copy(Uri uri, boolean remote, File file) {
        HttpURLConnection connection = null;
        try {
            InputStream in;
            if (remote) {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setRequestProperty("User-Agent", UserAgentProvider.getInstance().getUserAgent());
                in = connection.getInputStream();
            } else {
                in = requireContext().getContentResolver().openInputStream(uri);
            }
            // try-with-resources closes the input and output streams even when the copy fails; the
            // connection is released in the finally block.
            try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void render(File file) {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            // Pages are drawn at the screen's width in pixels.
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio, with integer division. A 612 by
                    // 792 page at width 1080 gives 1080 * 792 / 612 = 1397. Both max calls keep a
                    // zero page width from dividing by zero and the bitmap height at 1 or more.
                    int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // The new bitmap is transparent; erasing to white gives pages without a
                    // background a paper-white one.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView image = new ImageView(requireContext());
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    pages.addView(image);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A failure on a later page leaves the pages already added and puts the error text
            // after them.
            showError();
        }
    }

    /**
     * Used only on the main thread after pages was checked to be non-null.
     */
    private void showError() {
        TextView text = new TextView(requireContext());
        text.setText(R.string.wp_pdf_load_error);
        pages.addView(text);
    }
}
