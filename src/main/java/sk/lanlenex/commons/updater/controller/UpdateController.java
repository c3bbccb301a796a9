package sk.lanlenex.commons.updater.controller;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.lanlenex.commons.updater.update.DownloadStatusCallback;
import sk.lanlenex.commons.updater.update.Updater;

public class UpdateController {

    private static final Logger LOG = LoggerFactory.getLogger(UpdateController.class);

    @FXML
    private ProgressBar pbProgress;

    @FXML
    private TextArea taInfo;

    private ResourceBundle rb;

    @FXML
    private final void initialize() {
        // set rows of text area. For now fixed value, in future count how many lines is needed.
        taInfo.setPrefRowCount(33);
    }

    // The started tasks quit the application with System.exit(0) when they finish, a failed download with System.exit(-1).
    public void checkVersionAndDownload(String downloadUri, URL checkVersion, File targetApplicationFile, File currentVersionFile) {

        String currentVersion = null;
        // retrieve value from file and update ta area
        try {
            addLineToTa(rb.getString("label.check.version"));
            currentVersion = Updater.getVersionFromFile(currentVersionFile);
            addLineToTa(MessageFormat.format(rb.getString("label.current.version"), currentVersion));
        } catch (IOException e) {
            LOG.error("Can't retrieve current version info because of : ", e);
            currentVersion = "0";
        }

        // retrieve value of potentialy new version.
        String potentiallyNewVersion = null;
        try {
            potentiallyNewVersion = Updater.retrieveVersionInfo(checkVersion);
            addLineToTa(MessageFormat.format(rb.getString("label.new.version"), potentiallyNewVersion));
        } catch (IOException e) {
            LOG.error("Can't retrieve new version info because of : ", e);
            System.exit(-1);
        }

        // if same version, nothing will happen, just wait few seconds so that user can read message
        if (potentiallyNewVersion.equals(currentVersion)) {
            addLineToTa(rb.getString("label.no.new.version"));
            ShutDownTask shutDownTask = new ShutDownTask();
            new Thread(shutDownTask).start();
            return;
        }
        // if value is not same, than we have new version which we can download
        addLineToTa(rb.getString("label.download.version"));
        UpdateTask updateTask = new UpdateTask(pbProgress, downloadUri, targetApplicationFile, currentVersionFile, potentiallyNewVersion);
        new Thread(updateTask).start();
    }

    private void addLineToTa(String line) {
        String currentText = taInfo.getText();
        currentText += line + "\n";
        taInfo.setText(currentText);
    }
    private final class UpdateTask extends Task implements DownloadStatusCallback {

        private String downloadUri;
        private File targetApplicationFile;
        private ProgressBar progressBar;
        private File currentVersionFile;
        private String newVersion;

        public UpdateTask(ProgressBar progressBar, String downloadUri, File targetApplicationFile, File currentVersionFile, String newVersion) {
            this.progressBar = progressBar;
            this.downloadUri = downloadUri;
            this.targetApplicationFile = targetApplicationFile;
            this.currentVersionFile = currentVersionFile;
            this.newVersion = newVersion;
        }

        @Override
        public void percentDone(double value) {
            Platform.runLater(() -> progressBar.progressProperty().setValue(value));
        }

        @Override
        protected Object call() throws Exception {
            Updater.downloadApplication(downloadUri, targetApplicationFile, this);

            // and write to file new version of application.
            try {
                Updater.writeVersionToFile(currentVersionFile, newVersion);
            } catch (IOException e) {
                LOG.error("Can't write new version value to version file because of : ", e);
            }
            System.exit(0);
            return null;
        }

        @Override
        protected void failed() {
            LOG.error("Can't download application because of : ", getException());
            System.exit(-1);
        }
    }

    /**
     * Waits 5 seconds and then automatically quits application when there is no new version.
     */
    private final class ShutDownTask extends Task {

        @Override
        protected Object call() throws Exception {
            long start = new Date().getTime();
            long now = 0;
            while (now - start < 5000) {
                now = new Date().getTime();
                Thread.sleep(100);
            }
            System.exit(0);
            return null;
        }
    }

    public void setRb(ResourceBundle rb) {
        this.rb = rb;
    }

}
