package com.bradevel.tisane;

import com.bradevel.tisane.view.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

public class LoginTest extends AppTestBase {
    @Test
    public void logsInAndShowsTheMenu() {
        MainActivity main = login("1001");
        assertNotNull(findByText(main.findViewById(R.id.main_menu), "系统"));
    }
}
