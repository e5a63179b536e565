/*
 * Click callback that BaseActivity installs on its common title view.
 */
package com.obnoza.client.base.views.title;

public interface ILeftTitleListener{

    void onClick();
}
