/*
 * Runs the updater as a JavaFX application. main rejects fewer than four command-line arguments
 * and then launches. start picks a locale from the user preferences, stores the stage and calls
 * loadView. loadView loads the resource bundle, FXML view and stylesheet, shows the stage and
 * passes the arguments to UpdateController.checkVersionAndDownload. The stage must be stored
 * before loadView runs, because loadView sets its title and scene.
 */
package sk.lanlenex.commons.updater.application;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.lanlenex.commons.updater.controller.UpdateController;

/**
 * Runs as a separate application in order to update a jar file.
 *
 * Gets following parameters pointing to: 1.) Application download uri, 2.) Check
 * version uri, 3.) File containing current version of application. 4.) Location
 * of target application file.
 *
 */
public class ApplicationUpdater extends Application {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationUpdater.class);

    private Stage primaryStage;
    private Locale locale;
    private ResourceBundle rb;
    private AnchorPane rootLayout;

    @Override
    public void start(Stage stage) throws Exception {

        Preferences prefs = Preferences.userNodeForPackage(ApplicationUpdater.class);
        // The preference node belongs to this class's package; with no stored value the tag is
        // "sk", and whitespace is stripped first, so " sk " becomes "sk".
        locale = Locale.forLanguageTag(prefs.get("defaultLocale", "sk").replaceAll("\\s", ""));
        this.primaryStage = stage;
        loadView(locale);
    }

    /**
     * Launch updater from commandline.
     */
    public static void main(String[] args) throws MalformedURLException {
        // Arguments beyond the fourth are ignored; launch passes them on so that loadView can read
        // them through getParameters.
        if (args.length < 4) {
            LOG.error("Usage AppliactionUpdater application_download_url check_version_url"
                    + " current_version_filename target_filename.");
            System.exit(-1);
        }
        launch(args);
    }

    public void loadView(Locale locale) {
        try {
            rb = ResourceBundle.getBundle("sk.lanlenex.common.bundles.application_updater", locale);
            FXMLLoader loader = new FXMLLoader(ApplicationUpdater.class.getResource("/sk/lanlenex/common/view/updateView.fxml"), rb);
            primaryStage.setTitle(rb.getString("application.title"));

            rootLayout = loader.load();
            Scene scene = new Scene(rootLayout);

            scene.getStylesheets().add("/sk/lanlenex/common/css/application_updater.css");
            primaryStage.setScene(scene);

            Parameters parameters = getParameters();

            UpdateController controller = loader.getController();
            // The bundle must be set before checkVersionAndDownload, because that method reads its
            // messages from it.
            controller.setRb(rb);

            primaryStage.show(); // need to call before updating starts

            // Argument 1 is parsed as a URL here, so a malformed value throws
            // MalformedURLException, which is an IOException, and the process exits with -1.
            // Arguments 3 and 2 are passed in that order to match the controller's target-file,
            // version-file parameters.
            controller.checkVersionAndDownload(parameters.getUnnamed().get(0),
                    new URL(parameters.getUnnamed().get(1)), new File(parameters.getUnnamed().get(3)), new File(parameters.getUnnamed().get(2)));

        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }

}
