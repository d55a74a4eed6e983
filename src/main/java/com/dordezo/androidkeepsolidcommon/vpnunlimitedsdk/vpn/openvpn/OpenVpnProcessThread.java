package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

import com.dordezo.androidkeepsolidcommon.commonsdk.utils.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs the OpenVPN executable of the configuration with its config file, with the library
 * directory on LD_LIBRARY_PATH, and logs its output until it exits. A failure to run or wait is
 * reported through onError, and every exit ends with onFinished.
 */
public class OpenVpnProcessThread implements OpenVpnStatusChangedListener, OpenVpnThreadListener, Runnable {

    private static final String LOG_TAG = "OpenVpnProcessThread";

    /**
     * The dynamic linker prints this when the executable cannot be linked on the device.
     */
    private static final String LINK_ERROR_MESSAGE = "CANNOT LINK EXECUTABLE";

    private OpenVpnConfiguration config;
    private OpenVpnStatusChangedListener statusListener;
    private OpenVpnThreadListener threadListener;
    private volatile Process process;
    private volatile boolean finished;

    public OpenVpnProcessThread(OpenVpnConfiguration config) {
        this.config = config;
        finished = false;
    }

    public void setStatusListener(OpenVpnStatusChangedListener listener) {
        statusListener = listener;
    }

    public void setThreadListener(OpenVpnThreadListener listener) {
        threadListener = listener;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Ends the process. run then sees the end of its output and reports onFinished.
     */
    public void stop() {
        Logger.debug(LOG_TAG, "stop");
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }

    /**
     * Output lines are only logged, except the linker's refusal, which reports status 10.
     */
    private void runProcess() throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(
                config.getExecutablePath(),
                "--config",
                config.getConfigurationFilePath());
        builder.environment().put("LD_LIBRARY_PATH", config.getLibraryDirPath());
        builder.redirectErrorStream(true);

        Logger.debug(LOG_TAG, "starting " + builder.command());
        process = builder.start();

        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                Logger.verbose(LOG_TAG, line);
                if (line.contains(LINK_ERROR_MESSAGE)) {
                    Logger.error(LOG_TAG, "Open vpn executable can not be linked! " + line);
                    onStatusChanged(new OpenVpnStatus(OpenVpnStatus.STATE_CODE_EXECUTABLES_NOT_LINKED));
                }
            }
        } finally {
            reader.close();
        }

        int exitCode = process.waitFor();
        Logger.debug(LOG_TAG, "Open vpn process exited with code " + exitCode);
    }

    @Override
    public void run() {
        Logger.debug(LOG_TAG, "run");
        try {
            runProcess();
        } catch (IOException | InterruptedException ex) {
            Logger.error(LOG_TAG, "Open vpn process failed! " + ex.getMessage());
            ex.printStackTrace();
            onError(ex);
        } finally {
            process = null;
        }
        onFinished();
        Logger.debug(LOG_TAG, "Process thread finished!");
    }

    @Override
    public void onError(Exception exception) {
        if (threadListener != null && !finished) {
            threadListener.onError(exception);
        }
    }

    @Override
    public void onFinished() {
        finished = true;
        if (threadListener != null) {
            threadListener.onFinished();
        }
    }

    @Override
    public void onStatusChanged(OpenVpnStatus status) {
        if (statusListener != null && !finished) {
            statusListener.onStatusChanged(status);
        }
    }
}
