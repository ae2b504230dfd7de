package upload;

import app.remote.RemoteApi;

import java.io.File;

/**
 * Sends a log file to the management server when its update check asks for it (sendLogYn "Y").
 */
public final class LogUploader {
    public static void upload(File file, RemoteApi.ResponseCallback callback) {
        RemoteApi.uploadLog(file, callback);
    }
}
