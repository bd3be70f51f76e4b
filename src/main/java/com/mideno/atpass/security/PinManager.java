package com.mideno.atpass.security;

import com.mideno.atpass.datasource.IDataSource;
import com.mideno.atpass.entity.PinInputChallenge;
import com.mideno.atpass.exception.CodeConstant;
import com.mideno.atpass.exception.DataAccessException;
import com.mideno.atpass.exception.TokenException;
import com.mideno.atpass.util.CommonUtil;
import com.mideno.atpass.util.crypto.CryptoUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.spongycastle.crypto.DataLengthException;
import org.spongycastle.crypto.InvalidCipherTextException;

/**
 * 
 * 
 * Use to manage the pin authentication in the application. This class use
 * to manage the communication between the View class that contain the pin
 * code input and Dialog box that contain input method of the pin code,
 * textboxes. Use to limit any attempt of illegal access to the protected
 * content.
 */
public class PinManager {
    private static PinManager instance;
    private IDataSource dataSource;
    private String pinHashString;
    private Timer challengeCountDownTimer;
    private PinInputChallenge pinInputChallenge;
    private static Pattern pinVerification = Pattern.compile("\\d{4}");
    private volatile boolean isTimerRunning = false;
    private boolean initalized = false;
    // a list of Challenge Timer Listener
    private List<ChallengeTimerListener> challengeTimerListener;
    // a list of Challenge Countdown Listener
    private List<ChallengeTimeCountDownListener> challengeCountdownListener;

    // ~ Constructor ---------------------------------------------------
    private PinManager() {
        challengeCountDownTimer = new Timer();
        challengeTimerListener = Collections.synchronizedList(new LinkedList<ChallengeTimerListener>());
        challengeCountdownListener = Collections.synchronizedList(new LinkedList<ChallengeTimeCountDownListener>());
    }

    // ~ Public Method ---------------------------------------------------

    /**
     * Retrieve the static instance of the pinManager class. The
     * implementation of pinManager uses singleton pattern so only one
     * instance of the pinManager is used.
     * @return the static instance of pinManager
     */
    public static PinManager getInstance() {
        if (instance == null) {
            instance = new PinManager();
        }
        return instance;
    }

    /**
     * Initialize the application status to load up the lock data from
     * datasource of the application, and start to create timmer for the
     * penalty of the challenge.
     */
    public boolean initialize() {
        boolean succeeded = true;
        if (!initalized) {
            challengeTimerListener = Collections.synchronizedList(new LinkedList<ChallengeTimerListener>());
            try {
                dataSource.initialize();
                pinHashString = dataSource.retrievePinHash();
                String challengePin = dataSource.retrievePinChallengeState();
                if (challengePin != null && !"".equals(challengePin)) {
                    pinInputChallenge = new PinInputChallenge();
                    pinInputChallenge.fromJSON(challengePin);
                }
                if (isPinChallengeCurrent()) {
                    startChallengeTimer(pinInputChallenge.getNextRetryTime());
                }
                initalized = true;
            } catch (DataAccessException e) {
                e.printStackTrace();
                succeeded = false;
            }
        }
        return succeeded;
    }

    /**
     * Save the pin code to the datasource. After next use, the pin code is
     * then can be retrieved to compare with the user pin input.
     * @param pin
     *            the pin code to be saved.
     */
    public void savePin(String pin) throws TokenException {
        if (validatePinInput(pin)) {
            try {
                String digestString = CryptoUtil.getSha1DigestString(pin
                    .getBytes());
                dataSource.savePinHash(digestString);
            } catch (DataLengthException e) {
                throw new TokenException(CodeConstant.EXCEPTION_CRYPTO_PROBLEM,
                    e);
            } catch (IllegalStateException e) {
                throw new TokenException(CodeConstant.EXCEPTION_CRYPTO_PROBLEM,
                    e);
            } catch (InvalidCipherTextException e) {
                throw new TokenException(CodeConstant.EXCEPTION_CRYPTO_PROBLEM,
                    e);
            } catch (DataAccessException e) {
                throw new TokenException(
                    CodeConstant.EXCEPTION_DATASOURCE_PROBLEM, e);
            }
        }
    }

    /**
     * Validate the four digits of pin code. This is to prevent un-allowed
     * input format of pin code.
     * @param pin
     *            the pin to be validate
     * @return the result of validation that the pin is valid or not.
     *         <dl>
     *         <dt>true</dt>
     *         <dd>The pin input passes validation and save to the
     *         datasource</dd>
     *         <dt>false</dt>
     *         <dd>The pin input has failed validation and end the current
     *         act</dd>
     *         </dl>
     */
    public boolean validatePinInput(String pin) {
        return pinVerification.matcher(pin).matches();
    }

    /**
     * Verify the pin with the hashing of the pin code in the datasource.
     * The user may fail 3 times before a penalty is applied; from the 4th
     * failed attempt onwards each failure starts a penalty time out.
     * @param pin
     *            The pin to verified with the reference pin code
     * @return the verification status of the application:
     *         <dl>
     *         <dt>true</dt>
     *         <dd>The pin input passes verification and they application
     *         allow user to continue</dd>
     *         <dt>false</dt>
     *         <dd>The pin input has failed verification and the user
     *         needed to wait for the penalty time to be over</dd>
     *         <dt>TokenException</dt>
     *         <dd>There is some exception occurred inside the
     *         pinmanager such as invalid crypto process</dd>
     *         </dl>
     */
    public boolean verifyPin(String pin) throws TokenException {
        boolean verified = false;
        if (isTimerRunning) {
            throw new TokenException(CodeConstant.ERROR_PIN_PENALTY_EXISTS);
        } else {
            try {
                pinHashString = dataSource.retrievePinHash();
                if (pinHashString == null || "".equals(pinHashString)) {
                    throw new TokenException(
                        CodeConstant.EXCEPTION_UNCLASSIFIED_PROBLEM);
                }
                if (pin != null && !"".equals(pin)) {
                    String _pinHash = CryptoUtil.getSha1DigestString(pin
                        .getBytes());
                    if (pinHashString.toLowerCase()
                        .equals(_pinHash.toLowerCase())) {
                        performVerificationSuccessEvent();
                        verified = true;
                    } else {

                        performVerificationFailEvent();
                    }
                }
            } catch (DataLengthException e) {
                throw new TokenException(CodeConstant.EXCEPTION_CRYPTO_PROBLEM,
                    e);
            } catch (IllegalStateException e) {
                throw new TokenException(CodeConstant.EXCEPTION_CRYPTO_PROBLEM,
                    e);
            } catch (InvalidCipherTextException e) {
                throw new TokenException(CodeConstant.EXCEPTION_CRYPTO_PROBLEM,
                    e);
            } catch (DataAccessException e) {
                throw new TokenException(
                    CodeConstant.EXCEPTION_DATASOURCE_PROBLEM, e);
            }
        }
        return verified;
    }

    /**
     * Wipe off the input challenge data of the user of the application.
     * This action will cause the time allowed for the user when previously
     * locked out will now be reset.
     */
    public void wipePinData() {
        if (pinInputChallenge != null) {
            pinInputChallenge.setNextRetryTime(null);
            pinInputChallenge.setRetryCount(0);
        } else {
            return;
        }
        try {
            dataSource.savePinChallengeState(pinInputChallenge.toJSON());
        } catch (DataAccessException e) {
        }

    }

    /**
     * This flag indicates that the application has to wait for the penalty
     * timeout that is applied from the 4th attempt to key in an incorrect
     * passcode.
     * @return
     *         <dl>
     *         <dt>true</dt>
     *         <dd>Penalty timer is on going</dd>
     *         <dt>false</dt>
     *         <dd>No penalty timer applied.</dd>
     *         </dl>
     */
    public boolean isPenaltyRunning() {
        return isTimerRunning;
    }

    /**
     * Stop the current penalty countdown timmer. The timmer may be stopped
     * when the user exit the application and not allow to enter pin after
     * the application entered background mode.
     */
    public void tryStopTimmer() {
        if (isTimerRunning) {
            challengeCountDownTimer.cancel();
            isTimerRunning = false;
        }
    }

    /**
     * Start a new penalty time out timmer, that applied when there is
     * incorrect authentication pin code input caused by the user. If there
     * is no pin challege timmer timmer existing.
     */
    public void tryStartTimmer() {
        if (!isTimerRunning && isPinChallengeCurrent()) {
            startChallengeTimer(pinInputChallenge.getNextRetryTime());
        }
    }

    // ~ Private Method --------------------------------------------------
    /**
     * When the pin verification has been successful, reset the retry count
     * and then wipe off the next retry time of the user.
     */
    private void performVerificationSuccessEvent() {
        if (pinInputChallenge != null) {
            pinInputChallenge.setRetryCount(0);
            pinInputChallenge.setNextRetryTime(null);
            try {
                dataSource.savePinChallengeState(pinInputChallenge.toJSON());
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Perform the action to after the invalidate pin code of the user. If
     * the user has failed more than 3 times of entering the pin, a penalty
     * timer is started.
     */
    private void performVerificationFailEvent() {
        if (pinInputChallenge == null) {
            pinInputChallenge = new PinInputChallenge();
        }

        pinInputChallenge.setRetryCount(pinInputChallenge.getRetryCount() + 1);
        // start to count the penalty time.
        long penently = CommonUtil.calculatePenalty(pinInputChallenge
            .getRetryCount());
        if (penently > 0) {
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(c.getTime().getTime() + penently));
            pinInputChallenge.setNextRetryTime(c);
            startChallengeTimer(c);
        }
        try {
            dataSource.savePinChallengeState(pinInputChallenge.toJSON());
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start an timmer used for the penalty of the user. The timmer first
     * ticks after one second and then every five seconds.
     * @param end
     *            the time when the penalty ends.
     */
    private void startChallengeTimer(Calendar end) {
        if (isTimerRunning) {
            challengeCountDownTimer.cancel();
        }

        challengeCountDownTimer = new Timer();
        isTimerRunning = false;
        PinInputChallengeDisableEvent event = new PinInputChallengeDisableEvent();
        event.setDateEnd(end);
        challengeCountDownTimer.schedule(event, 1000, 5000);
        isTimerRunning = true;
    }

    /**
     * A class that listen to a timmer to count as when the penalty time has
     * expired and then the user can try enter pin code for the
     * authentication of the application.
     */
    protected class PinInputChallengeDisableEvent extends TimerTask {
        private Calendar end;

        /**
         * Set the date for the when the penalty time expires.
         * @param end
         */
        public void setDateEnd(Calendar end) {
            this.end = end;
        }

        @Override
        public void run() {
            Calendar now = Calendar.getInstance();
            if (end.after(now)) {
                if (challengeCountdownListener != null
                    && challengeCountdownListener.size() != 0) {
                    long diff = end.getTimeInMillis() - now.getTimeInMillis();

                    int months = (int) (diff / (30L * 24 * 60 * 60 * 1000));
                    int days = (int) (diff / (24 * 60 * 60 * 1000));
                    int hours = (int) (diff / (60 * 60 * 1000));
                    int minutes = (int) (diff / (60 * 1000));
                    int seconds = (int) (diff / (1000));

                    synchronized (challengeCountdownListener) {
                        for (ChallengeTimeCountDownListener listener : challengeCountdownListener) {
                            listener.onTimeTickChange(months, days, hours,
                                minutes, seconds);
                        }
                    }

                }
            } else {
                if (challengeTimerListener != null
                    && challengeTimerListener.size() > 0) {
                    synchronized (challengeTimerListener) {
                        for (ChallengeTimerListener listener : challengeTimerListener) {
                            try {
                                listener.onChallengeTimeEplased();
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }
                challengeCountDownTimer.cancel();
                isTimerRunning = false;
            }
        }
    }

    // ~ Get/Set Method -------------------------------------------------
    /**
     * Return the Challenege class of the current status of the user, this
     * has to be run after {@link #initialize()} to get the correct value
     * @return the challenge status of the current user.
     */
    public PinInputChallenge getCurrentChallenge() {
        return pinInputChallenge;
    }

    /**
     * Set the datasource used by the pinmanager.
     * @param dataSource
     *            the datasource used by the developed application.
     */
    public void setDataSource(IDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * De-initialize the current application instance. This method is called
     * normally at the closing of application.
     */
    public void deInitialize() {
        if (initalized) {
            if (challengeCountDownTimer != null) {
                challengeCountDownTimer.cancel();
            }
            isTimerRunning = false;
            if (challengeTimerListener != null) {
                challengeTimerListener.clear();
            }
            if (challengeCountdownListener != null) {
                challengeCountdownListener.clear();
            }
            dataSource = null;
            pinHashString = null;
            pinInputChallenge = null;
            initalized = false;
        }
    }

    /**
     * This property indicates that the user is inside the penalty retry
     * time created.
     * @return
     *         <dl>
     *         <dt>true</dt>
     *         <dd>The user still remains in the penalty timeframe</dd>
     *         <dt>false</dt>
     *         <dd>The user has exceed the penalty time and can now
     *         continuously use the system.</dd>
     *         </dl>
     */
    public boolean isPinChallengeCurrent() {
        return pinInputChallenge != null
            && pinInputChallenge.getNextRetryTime() != null ? pinInputChallenge
            .getNextRetryTime().after(Calendar.getInstance()) : false;
    }

    /**
     * Add one item to the pinmanager to listen on the end of the timmer. So
     * that the action can be done even when the user is inactive.
     * @param item
     *            the item of the listener that will listen to the ends of
     *            the penalty timmer.
     */
    public void addChallengeTimerListener(ChallengeTimerListener item) {
        if (!challengeTimerListener.contains(item)) {
            challengeTimerListener.add(item);
        }
    }

    /**
     * remove one item to the pinmanager which is not listened to the action
     * of penalty timmer.
     * @param item
     *            the item of the listener that was listened before of the
     *            ends of the penalty time.
     */
    public void removeCallengeTimerListener(ChallengeTimerListener item) {
        if (challengeTimerListener.contains(item)) {
            challengeTimerListener.remove(item);
        }
    }

    /**
     * 
     * Add time Countdown item to the listener of the pinmanager, this
     * countdown interval is 5 second to record the changes in the application
     * screen status of the form.
     * 
     * @param item
     */
    public void addChallengeTimerCountDownListener(
            ChallengeTimeCountDownListener item) {
        if (!challengeCountdownListener.contains(item)) {
            challengeCountdownListener.add(item);
        }
    }

    /**
     * 
     * Remove time countdown item to the listener of the pinmanager, this
     * countdown interval is 5 second to record the changes in the application
     * screen status of the form.
     * 
     * @param item
     */
    public void removeCallengeTimerCountDownListener(
            ChallengeTimeCountDownListener item) {
        if (challengeCountdownListener.contains(item)) {
            challengeCountdownListener.remove(item);
        }
    }
}
