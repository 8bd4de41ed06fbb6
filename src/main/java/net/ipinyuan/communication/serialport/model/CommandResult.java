/*
 * Holds the per-item outcome of a multi-item command on one cell: one ControlResult each for door,
 * light, disinfect light, back light and heating. Only getters are exposed, so the values are
 * filled in elsewhere.
 */
package net.ipinyuan.communication.serialport.model;

import unnamed.ControlResult;

/**
 * 单个格子多项指令的各项执行结果
 */
public class CommandResult {
    private ControlResult doorControl;
    private ControlResult lightControl;
    private ControlResult disinfectLightControl;
    private ControlResult backLightControl;
    private ControlResult heatingControl;

    public ControlResult getDoorControl() {
        return doorControl;
    }

    public ControlResult getLightControl() {
        return lightControl;
    }

    public ControlResult getDisinfectLightControl() {
        return disinfectLightControl;
    }

    public ControlResult getBackLightControl() {
        return backLightControl;
    }

    public ControlResult getHeatingControl() {
        return heatingControl;
    }
}
