/*
 * Checks that status "0016" maps to its own error code and message, that other statuses map to the
 * general refusal, and that unknown codes get the default message.
 */
package com.dallario.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class UtilsTest {
    @Test
    public void terminalCodeRefusalHasItsOwnCodeAndMessage() {
        int refusedTerm = Utils.getErrorCode("0016");
        int refused = Utils.getErrorCode("0009");
        assertNotEquals(refusedTerm, refused);
        assertEquals("终端代码无效，请重新连接", Utils.codeMessage(refusedTerm));
        assertEquals("开卡被拒绝", Utils.codeMessage(refused));
        assertEquals("未知错误", Utils.codeMessage(99));
    }
}
