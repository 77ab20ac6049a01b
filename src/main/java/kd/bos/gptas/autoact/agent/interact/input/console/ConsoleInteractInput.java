/*
 * Asks the user for a value through a modal Swing input dialog titled AutoAct, after switching to
 * the platform's native look and feel, then echoes the outcome to standard output and returns the
 * typed text.
 */
package kd.bos.gptas.autoact.agent.interact.input.console;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import kd.bos.gptas.autoact.agent.interact.input.InteractInput;

/**
 * The console interact input.
 */
public class ConsoleInteractInput implements InteractInput {

    @Override
    public Object askFor(String msg) throws Exception {
        // 设置为本地系统外观
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

        // 显示对话框
        String input = JOptionPane.showInputDialog(null, msg, "AutoAct", JOptionPane.PLAIN_MESSAGE);

        // A null input means the dialog was cancelled or closed; pressing OK with nothing typed
        // gives an empty string and takes this first branch.
        if (input != null) {
            System.out.println("用户输入：" + input);
        } else {
            System.out.println("用户未输入任何内容或取消了操作。");
        }

        // Callers must handle null here.
        return input;
    }

}
