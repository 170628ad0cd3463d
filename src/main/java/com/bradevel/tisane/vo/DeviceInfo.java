package com.bradevel.tisane.vo;

import java.io.Serializable;

/**
 * One device of the probe list carried in the session intent.
 */
public class DeviceInfo implements Serializable {
}
