/*
 * Read-only description of one serial port's share of the cabinet: the device path, the first
 * global cell number it serves, how many cells follow, and the boards on that port.
 */
package net.ipinyuan.communication.serialport.model;

import java.util.List;

/**
 * 一个串口的服务配置：串口、它负责的格子编号范围及控制板
 */
public class SerialPortServiceConfig {
    private String serialPort;
    private int startCellNo;
    private int cellCount;
    private List<BoardInfo> boardInfoList;

    public String getSerialPort() {
        return serialPort;
    }

    public int getStartCellNo() {
        return startCellNo;
    }

    public int getCellCount() {
        return cellCount;
    }

    public List<BoardInfo> getBoardInfoList() {
        return boardInfoList;
    }
}
