/*
 * Runs control commands against the device over one ModControlRaw interface. init opens that
 * interface using the device and manager from ModControlHelper. Each command method checks
 * isInterfaceReady first and returns null or false without sending anything when the interface is
 * not ready. Every public method is synchronized on the executor, so commands from different
 * threads never interleave on the interface. shutdown closes the interface, and finalize also
 * calls it when the executor is collected.
 */
package com.motorola.dtv.mod.control.raw;

import com.motorola.dtv.mod.control.commands.ChallengeCmd;
import com.motorola.dtv.mod.control.commands.GetChallengeCmd;
import com.motorola.dtv.mod.control.commands.GetInfoCmd;
import com.motorola.dtv.mod.control.commands.GetInfoResponse;
import com.motorola.dtv.mod.control.commands.GetStatusCmd;
import com.motorola.dtv.mod.control.commands.GetStatusResponse;
import com.motorola.dtv.mod.control.commands.KeepAliveCmd;
import com.motorola.dtv.mod.control.commands.SetDTVPwrCmd;
import com.motorola.dtv.mod.control.service.ModControlHelper;

public class CommandExecutor {
    private ModControlRaw mControl;
    
    /**
     * Milliseconds to pause after a power command.
     */
    private static final int POWER_ON_OFF_DELAY = 100;

    public CommandExecutor() {
        mControl = new ModControlRaw();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        shutdown();
    }

    public synchronized void init() {
        mControl.openRawInterface(ModControlHelper.getModDevice(), ModControlHelper.getModManager());
    }

    public synchronized void shutdown() {
        if (mControl.isInterfaceReady()) {
            mControl.closeRawInterface();
        }
    }

    /**
     * Returns null when the interface is not ready or the reply fails processResponse's frame
     * checks.
     */
    public synchronized GetInfoResponse getInfo() {
        GetInfoResponse result = null;

        if (mControl.isInterfaceReady()) {
            GetInfoCmd cmd = new GetInfoCmd();

            if (mControl.executeCommand(cmd)) {
                result = cmd.getResponse();
            }
        }

        return result;
    }

    /**
     * Makes two round trips: it fetches the challenge, transforms it through Challenge, and sends
     * the result back with ChallengeCmd. It returns true only when the device answers that second
     * command with a well-formed success reply.
     */
    public synchronized boolean authenticate() {
        boolean authenticated = false;

        if (mControl.isInterfaceReady()) {
            GetChallengeCmd cmd = new GetChallengeCmd();

            if (mControl.executeCommand(cmd)) {
                byte[] challenge = cmd.getChallenge();
                Challenge ch = new Challenge();
                byte[] response = ch.decodeChallenge(challenge);
                ChallengeCmd challengeCmd = new ChallengeCmd(response);

                authenticated = mControl.executeCommand(challengeCmd);
            }
        }

        return authenticated;
    }

    /**
     * Returns null when the interface is not ready or the reply is rejected.
     */
    public synchronized GetStatusResponse getStatus() {
        GetStatusResponse result = null;

        if (mControl.isInterfaceReady()) {
            GetStatusCmd cmd = new GetStatusCmd();

            if (mControl.executeCommand(cmd)) {
                result = cmd.getResponse();
            }
        }

        return result;
    }

    public synchronized boolean setDTVPwr(boolean powerOn) {
        boolean result = false;

        if (mControl.isInterfaceReady()) {
            SetDTVPwrCmd cmd = new SetDTVPwrCmd(powerOn);

            result = mControl.executeCommand(cmd);

            //Wait for MOD to finish the power on/off initialization
            try {
                // The sleep runs even when the command failed and holds the executor's lock, so
                // other commands wait out the device's power transition.
                Thread.sleep(POWER_ON_OFF_DELAY);
            } catch (InterruptedException e) {
                //Do nothing.
            }
        }

        return result;
    }

    /**
     * Returns true only when the device sent a well-formed success reply to the keep-alive
     * command.
     */
    public synchronized boolean keepAlive() {
        boolean tickled = false;

        if (mControl.isInterfaceReady()) {
            KeepAliveCmd command = new KeepAliveCmd();

            tickled = mControl.executeCommand(command);
        }

        return tickled;
    }
}
