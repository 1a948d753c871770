package app.sej;

import app.sej.OnlineService.OnlineUserSession;
import app.sej.QBankObject.QBankObject;

import io.socket.client.Socket;

import java.awt.Font;
import java.util.Properties;

/**
 * State shared by every page of the program.
 */
public class Globals {
    /**
     * Null when no question bank is open.
     */
    public static QBankObject currentlyOpenedQBank;
    /**
     * Null until a connection exists. Utils.sendDataAndWait emits on it without checking.
     */
    public static Socket currentSocket;
    public static OnlineUserSession currentOnlineSession;

    /**
     * Read from the settings file in the app data folder at start, written when the window closes.
     */
    public static Properties programSettings = new Properties();

    /**
     * Utils.createButton and createLoadingPopup both use buttonFont.
     */
    public static Font mainFont = new Font(Font.SANS_SERIF, Font.BOLD, 32);
    public static Font buttonFont = new Font(Font.SANS_SERIF, Font.PLAIN, 16);

    /**
     * Nothing checks for updates, so the program always counts as up to date.
     */
    public static boolean isProgramUpToDate = true;
}
