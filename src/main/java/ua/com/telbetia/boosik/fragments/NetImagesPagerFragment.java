/*
 * Shows one image of a swipeable set: the position stored in the arguments picks an entry from the
 * links list. That entry is appended to a fixed download address and handed to a Fresco
 * SimpleDraweeView, which fetches and displays it. The links live only in a field set through
 * setLinks, so it must be called before the view is created; a fragment rebuilt by the system has
 * no links and shows an empty view. A second path downloads through the REST client, streams the
 * body on the UI thread into a file under the app's external files directory, then decodes it into
 * a bitmap for an ImageView.
 */
package ua.com.telbetia.boosik.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ua.com.telbetia.boosik.R;
import ua.com.telbetia.boosik.net.RESTClient;
import ua.com.telbetia.boosik.utils.Logger;

public class NetImagesPagerFragment extends Fragment {

    public static final String POSITION_KEY = "NetImagesPagerFragment_POSITION_KEY";

    /**
     * Stores the position in the arguments bundle so it survives recreation. When links are set,
     * it must be a valid index into that list, or onCreateView throws IndexOutOfBoundsException.
     */
    public static NetImagesPagerFragment newInstance(int position) {
        NetImagesPagerFragment fragment = new NetImagesPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(POSITION_KEY, position);
        fragment.setArguments(bundle);

        return fragment;
    }

    private List<String> links;

    public static final String PUT_LINK_KEY = "PUT_LINK_KEY";
    private RESTClient restClient;
    private ImageView mNetImage;

    private ProgressBar mNetImageProgressBar;
    private Bitmap loadedBm;

    /**
     * The framework uses this public no-argument constructor to recreate the fragment; it only
     * fetches the shared REST client.
     */
    public NetImagesPagerFragment() {
        restClient = RESTClient.getInstance();
    }

    public void setLinks(List<String> links) {
        this.links = links;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_net_image_pager, container, false);

        // An unset or empty list leaves the inflated layout without an image instead of failing on
        // the lookup; for position 2 the third link is used.
        if (links != null && links.size()>0) {
            String imageLink = "https://api.example/app-client/getimg.php/?img=" + links.get(getArguments().getInt(POSITION_KEY));
            Logger.e(NetImagesPagerFragment.class.getSimpleName() + " imageLink " + imageLink);
            SimpleDraweeView simpleDraweeView = view.findViewById(R.id.simple_drawee_view);
            simpleDraweeView.setImageURI(Uri.parse(imageLink));
        }

        return view;
    }


    private void downloadImage(String imageLink) {
        mNetImageProgressBar.setVisibility(View.VISIBLE);
        // The call runs asynchronously; only onResponse continues to setupNetImage, while a
        // failure just logs and leaves the progress bar shown.
        Call<ResponseBody> downloadImageCall = restClient.getAuthService().downloadAvatar(imageLink);

        downloadImageCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                setupNetImage(response.body());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.e(NetImagesPagerFragment.class.getSimpleName() + " downloadImage() onFailure");
            }
        });
    }


    private void setupNetImage(final ResponseBody body) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // read/write failures are ignored, only failures while closing the streams are logged
                try {
                    InputStream in = null;
                    FileOutputStream out = null;
                    try {
                        byte[] fileReader = new byte[4096];
                        // contentLength is -1 when the server sends no length, so the log can read
                        // like 8192 of -1.
                        long fileSize = body.contentLength();
                        long fileSizeDownloaded = 0;
                        in = body.byteStream();
                        // Every download writes to the same images.jpg, so only the latest image
                        // is kept on disk.
                        out = new FileOutputStream(getContext().getExternalFilesDir(null) + File.separator + "images.jpg");

                        while (true) {
                            // Each pass reads up to 4096 bytes and -1 marks the end; only the
                            // bytes actually read are written, so a 10000-byte body takes passes
                            // of 4096, 4096 and 1808.
                            int read = in.read(fileReader);
                            if (read == -1) {
                                break;
                            }
                            out.write(fileReader, 0, read);
                            fileSizeDownloaded += read;

                            Logger.e("file download: " + fileSizeDownloaded + " of " + fileSize);
                        }
                        out.flush();
                        loadedBm = BitmapFactory.decodeFile(getContext().getExternalFilesDir(null) + File.separator
                                + "images.jpg");
                        // decodeFile returns null for data it cannot decode, in which case the
                        // image stays hidden and the progress bar keeps spinning.
                        if (loadedBm != null) {
                            mNetImage.setImageBitmap(loadedBm);
                            mNetImage.setVisibility(View.VISIBLE);
                            mNetImageProgressBar.setVisibility(View.GONE);
                        }

                    } catch (IOException e) {
                        return;
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    }
                } catch (IOException e) {
                    Log.e("setupNetImage", e.toString());
                }
            }
        });
    }

}
