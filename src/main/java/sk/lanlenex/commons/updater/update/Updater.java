/*
 * Static helpers for the update flow. retrieveVersionInfo reads the remote version as the first
 * line at a URL. getVersionFromFile and writeVersionToFile read and store the local version.
 * downloadApplication streams an HTTP GET body into a file and reports progress through a
 * DownloadStatusCallback. The local version has all whitespace stripped, while the remote line is
 * returned as read.
 */
package sk.lanlenex.commons.updater.update;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for checking for new version of application and downloading
 * application.
 *
 */
public final class Updater {
    
    private static final Logger LOG = LoggerFactory.getLogger(Updater.class);

    /**
     * Returns only the first line of the response; an empty body makes readLine return null, which
     * becomes an IOException after the reader is closed.
     */
    public static final String retrieveVersionInfo(URL url) throws IOException {
        URLConnection connection = url.openConnection();

        BufferedReader in = new BufferedReader(
                new InputStreamReader(connection.getInputStream()));

        String remoteVersion = in.readLine();

        in.close();
        if (remoteVersion == null) {
            throw new IOException("No version info at " + url);
        }

        return remoteVersion;
    }

    public static final void downloadApplication(String uri, File outputFile, DownloadStatusCallback downloadStatusCallback) throws IOException {

        LOG.trace(String.format("Downloading application from uri %s to file %s", uri, outputFile.getCanonicalFile().getAbsolutePath()));
        HttpGet httpGet = new HttpGet(uri);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(httpGet);
        // Any status other than 200 fails before the output file is opened, with the status line
        // in the message.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("Can't download application: " + response.getStatusLine());
        }

        // Get the data in the entity
        InputStream remoteContentStream = response.getEntity().getContent();

        // Read the data from the stream
        // and write it to the file
        long fileSize = response.getEntity().getContentLength();
        // A reported length of zero skips writing entirely, so the target file is left as it was.
        if (fileSize != 0) { // -1 when no length is sent: the progress bar then shows no amount

            // Opening this stream replaces any existing content of the target file.
            OutputStream fileStream = new FileOutputStream(outputFile);

            int sizeOfChunk; // count of read bytes

            double amountComplete = 0;
            byte[] buffer = new byte[1024];

            while ((sizeOfChunk = remoteContentStream.read(buffer)) != -1) {

                fileStream.write(buffer, 0, sizeOfChunk);
                amountComplete += sizeOfChunk;
                if (downloadStatusCallback != null) {
                    // The fraction is bytes so far over the reported length: for 2048 bytes
                    // arriving as two 1024-byte reads it reports 0.5, then 1.0. A null callback
                    // simply gets no reports.
                    downloadStatusCallback.percentDone(amountComplete / fileSize);
                }

            }
            fileStream.close();
        }
    }
    
    /**
     * Overwrites the file with the version text alone, with no trailing newline.
     */
    public static void writeVersionToFile(File file, String version) throws IOException{
        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
        bw.write(version);
        bw.close();
    }
    
    public static String getVersionFromFile(File file) throws IOException{
        BufferedReader br = new BufferedReader(new FileReader(file));
        StringBuilder sb = new StringBuilder();
        String line = br.readLine();
        while (line != null) {
            sb.append(line);
            sb.append('\n');
            line = br.readLine();
        }
        br.close();
        // Lines are joined with newlines and then every whitespace character is removed, so a file
        // holding " 1.2\n" yields "1.2".
        return sb.toString().replaceAll("\\s+", ""); // remove all whitespace
    }
}
