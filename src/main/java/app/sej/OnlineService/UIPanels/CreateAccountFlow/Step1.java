/*
 * Builds the first account-creation page: a read-only, word-wrapped disclaimer loaded from a
 * bundled text resource, above a Cancel button and an 'I understand' button. Cancel closes the
 * popup, and 'I understand' asks the popup to show Step2.
 */
package app.sej.OnlineService.UIPanels.CreateAccountFlow;

import app.sej.Globals;
import app.sej.OnlineService.UIPanels.CreateAccountPopup;
import app.sej.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Step1 extends CreateAccountFlowPanel {
    public Step1(CreateAccountPopup parent) {
        super(parent);
        createUI();
    }

    private void createUI() {
        setLayout(new BorderLayout());

        JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setFont(Globals.buttonFont);

        JScrollPane scrollPane = new JScrollPane(textArea);
        // Scrolling moves 24 pixels per unit step in both directions.
        scrollPane.getHorizontalScrollBar().setUnitIncrement(24);
        scrollPane.getVerticalScrollBar().setUnitIncrement(24);

        add(scrollPane, BorderLayout.CENTER);

        JPanel bottomButtonToolbar = new JPanel();
        bottomButtonToolbar.setLayout(new BoxLayout(bottomButtonToolbar, BoxLayout.X_AXIS));
        bottomButtonToolbar.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JButton cancelButton = Utils.createButton("Cancel", "/icons/buttons/cancel.png", e -> parent.close(), true);
        bottomButtonToolbar.add(cancelButton);

        bottomButtonToolbar.add(Box.createRigidArea(new Dimension(10, 0)));

        JButton proceedButton = Utils.createButton("I understand", "/icons/buttons/rightarrow.png", e -> parent.showUIPage(CreateAccountPopup.CreateAccountStep.Step2), true);
        bottomButtonToolbar.add(proceedButton);

        add(bottomButtonToolbar, BorderLayout.PAGE_END);

        // A missing or unreadable disclaimer blocks the user from proceeding
        try (InputStream is = getClass().getResourceAsStream("/disclaimers/createAccountDisclaimer.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so each line gets a newline back, and a last
                // line that had none also ends with a newline.
                sb.append(line).append("\n");
            }
            textArea.setText(sb.toString());
            // Setting the text leaves the caret at the end, so it is put back at 0 to show the
            // disclaimer from its start.
            textArea.setCaretPosition(0);
        } catch (Exception e) {
            // A missing resource makes getResourceAsStream return null and wrapping it throws, so
            // this one message covers that case as well as read failures.
            textArea.setText("[Error loading file]");
            proceedButton.setEnabled(false);
        }
    }
}
