/*
 * Downloads a URL to a local file asynchronously with a shared OkHttp client and reports back
 * through DownloadListener. The download method only queues the request and returns. OkHttp then
 * calls onFailure or onResponse on its own worker thread, so the listener's methods run off the
 * caller's thread. A successful response is streamed to disk in 1 KB chunks, with progress
 * reported after each chunk and a single onComplete at the end.
 */
package com.garbevia.bestring.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FileDownloadUtils {
    /**
     * One static client is shared by every instance, so all downloads use the same connection pool
     * and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public interface DownloadListener {
        void onComplete(String filePath);
        void onError(String errorMessage);
        /**
         * Receives a whole percentage computed from the bytes written so far.
         */
        void onProgress(int progress);
    }

    public void download(String url, String destinationPath, DownloadListener listener) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The listener may be null, and every callback checks for null before calling it.
                if (listener != null) {
                    listener.onError("Download failed: " + e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                System.out.println("=====run");
                if (!response.isSuccessful()) {
                    if (listener != null) {
                        listener.onError("Download failed: " + response.message());
                    }
                    // The error path closes the response here because it returns before reaching
                    // the stream handling that would otherwise close the body.
                    response.close();
                    return;
                }

                File destinationFile = new File(destinationPath);
                byte[] buffer = new byte[1024];
                // OkHttp gives -1 here when the server sends no length, and the progress check
                // below skips that case.
                long fileSize = response.body().contentLength();
                long downloadedFileSize = 0;

                InputStream inputStream = null;
                FileOutputStream outputStream = null;

                try {
                    inputStream = response.body().byteStream();
                    // An existing file at the destination is overwritten, not appended to.
                    outputStream = new FileOutputStream(destinationFile);

                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                        downloadedFileSize += read;
                        // Progress is only meaningful when the content length is known.
                        if (listener != null && fileSize > 0) {
                            // Multiplying before dividing keeps precision: with 2048 total bytes,
                            // the first 1024-byte read gives 1024 * 100 / 2048 = 50.
                            listener.onProgress((int) (downloadedFileSize * 100 / fileSize));
                        }
                    }

                    if (listener != null) {
                        listener.onComplete(destinationPath);
                    }
                } catch (IOException e) {
                    if (listener != null) {
                        listener.onError("Download failed: " + e.getMessage());
                    }
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        });
    }
}
