/*
 * Exercises JPanelConfig's rule list: adding a keyword/content rule, refusing a repeated key and
 * empty content, saving the rules to a file and loading that file into a second window. The dialog
 * helpers return the text of the dialog they close or answer, so each check compares the exact
 * prompt. TemporaryFolder gives the saved file a fresh directory for each test.
 */
package com.brameto.views.network;

import com.brameto.views.WindowTestSupport;

import java.io.File;
import java.util.Collections;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.brameto.net.NetTestSupport.waitFor;
import static com.brameto.views.WindowTestSupport.answerDialog;
import static com.brameto.views.WindowTestSupport.chooseFile;
import static com.brameto.views.WindowTestSupport.clickLater;
import static com.brameto.views.WindowTestSupport.closeDialog;
import static com.brameto.views.WindowTestSupport.field;
import static com.brameto.views.WindowTestSupport.first;
import static com.brameto.views.WindowTestSupport.open;
import static com.brameto.views.WindowTestSupport.press;
import static com.brameto.views.WindowTestSupport.run;
import static com.brameto.views.WindowTestSupport.waitForDialogOwnersReleased;
import static org.junit.Assert.assertEquals;

public class JPanelConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        WindowTestSupport.start();
    }

    @Test
    public void rulesSaveAndLoadBackAndRepeatedKeysAreRefused() throws Exception {
        JPanelConfig config = open(JPanelConfig.class);
        JTextField key = field(config, "关键字:");
        JTextField content = field(config, "内  容:");
        run(() -> {
            key.setText("ping");
            content.setText("pong");
        });
        // The first add succeeds; the next click with the same key must be refused.
        press(config, "添加条件");
        clickLater(config, "添加条件");
        // The stored key has "@=:" in front of the typed keyword, the rule form InterceptorTools
        // checks.
        assertEquals("关键字'@=:ping'已存在", closeDialog());
        // The key is still the duplicate "ping", yet the expected message is about empty content,
        // so the content check comes before the duplicate check.
        run(() -> content.setText(""));
        clickLater(config, "添加条件");
        assertEquals("内容值不能为空", closeDialog());

        File file = new File(folder.getRoot(), "rule.Config");
        clickLater(config, "保存文件");
        // chooseFile returns the name the save chooser proposed; here it matches the chosen file's
        // name.
        assertEquals("rule.Config", chooseFile(file));
        assertEquals("保存成功", closeDialog());

        JPanelConfig loaded = open(JPanelConfig.class);
        clickLater(loaded, "加载文件");
        chooseFile(file);
        // NO is chosen at the append prompt; the second window then holds only the one rule from
        // the file.
        assertEquals("是否追加,注意!所有重复键会被忽略", answerDialog(JOptionPane.NO_OPTION));
        waitForDialogOwnersReleased("提示");
        JTable table = first(loaded, JTable.class);
        waitFor("rules load", () -> table.getRowCount() == 1);
        // GetRules maps each stored key to its content.
        assertEquals(Collections.singletonMap("@=:ping", "pong"), loaded.GetRules());
    }
}
