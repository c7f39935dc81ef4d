package mellezo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Modal dialog showing an error: its number, the localized reason with the error's data, and what
 * the user can do. The constructor shows it and returns when it is closed.
 */
public class ErrorDialog extends JDialog
{
  public ErrorDialog(Error error)
  {
    super(Main.mainFrame, true);
    setTitle(Main.localization.getText("!Error", "Error.Title") + " " + error.getNo());
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    JTextArea text = new JTextArea(error.getReason() + "\n" + error.getActions());
    text.setEditable(false);
    text.setLineWrap(true);
    text.setWrapStyleWord(true);
    // The width is fixed first, so that the wrapped text gets its height from it.
    text.setSize(420, Short.MAX_VALUE);
    text.setBackground(getBackground());
    text.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

    JButton okButton = new JButton(Main.localization.getText("OK", "General.OKButton"));
    okButton.addActionListener(evt -> dispose());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
    buttons.add(okButton);

    getContentPane().add(new JLabel(UIManager.getIcon("OptionPane.errorIcon")), BorderLayout.WEST);
    getContentPane().add(text, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(okButton);
    pack();
    setLocationRelativeTo(Main.mainFrame);
    setVisible(true);
  }
}
