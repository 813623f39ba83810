/*
 * Holds the charger's latest readings as strings, plus three chart datasets. Each dataset is a map
 * with a "categories" queue of labels and a "series" entry of values. setCharging, setSensor and
 * setRealTime each add one label and one value per series, keeping a rolling window of the last 5
 * points by dropping the oldest first. ReceiveThread keeps one shared static instance, which its
 * setter can replace.
 */
package com.fenrovo.socket.entity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

public class DataInTimeEntity {
    // 充电时间
    public String chargeTime; // 当次充电时长
    public String status;  // 枪状态
    public String UID;  // 充电枪对应的卡号
    public String endTime;// 充电结束时间
    public String startTime;// 充电开始时间
    public String statusFlag;// 充电标志 false空闲 true充电中
    public String maxCurrent;  //最大电流
    public String setCurrent;  // 设置电流
    public String chargingCurrent;  // 充电电流
    public String PWMpercent; //PWM占空比
    public String cp; //cp信号
    public String voltage; //电压
    public String current; //电流
    public String power; //功率
    public String effectiveElectricity; //有效电量
    public String totalChargingTime; //累计充电时间
    public String sensor1;
    public String sensor2;
    public String sensor3;
    public String lastUpdateTime;
    public boolean isOld = false;
    /**
     * After the first setCharging call, "series" holds one map whose "data" key points at
     * chargingData.
     */
    public HashMap<String, Object> charging = new HashMap<>();
    public HashMap<String, Object> sensor = new HashMap<>();
    public HashMap<String, Object> realTime = new HashMap<>();

    /**
     * Backs the single charging series; the map in "series" holds this same queue, so its five
     * values are what that map shows.
     */
    private ArrayBlockingQueue chargingData = new ArrayBlockingQueue(5);

    /**
     * One named line of a chart with its own window of up to 5 values; as an inner class, each
     * instance holds a reference to its DataInTimeEntity.
     */
    class CommonSensorData {
        public String name;
        public ArrayBlockingQueue data = new ArrayBlockingQueue(5);

        public CommonSensorData(String name) {
            this.name = name;
        }

    }

    /**
     * Sets the series order that the setters read by index: Sensor1, Sensor2, Sensor3 in sensor,
     * and current then voltage in realTime.
     */
    public DataInTimeEntity() {
        charging.put("categories", new ArrayBlockingQueue(5));
        charging.put("series", new ArrayBlockingQueue(5));

        sensor.put("categories", new ArrayBlockingQueue(5));
        CommonSensorData sensor1 = new CommonSensorData("Sensor1");
        CommonSensorData sensor2 = new CommonSensorData("Sensor2");
        CommonSensorData sensor3 = new CommonSensorData("Sensor3");

        ArrayList sensorSeries = new ArrayList();
        sensorSeries.add(sensor1);
        sensorSeries.add(sensor2);
        sensorSeries.add(sensor3);
        sensor.put("series", sensorSeries);


        realTime.put("categories", new ArrayBlockingQueue(5));
        CommonSensorData sensorCurrent = new CommonSensorData("current");
        CommonSensorData sensorVoltage = new CommonSensorData("voltage");

        ArrayList sensorCV = new ArrayList();
        sensorCV.add(sensorCurrent);
        sensorCV.add(sensorVoltage);
        realTime.put("series", sensorCV);
    }

    /**
     * Example: after six calls with labels A to F, categories holds B to F and chargingData holds
     * the matching five values.
     */
    public void setCharging(String category, String data) {
        try {
            ArrayBlockingQueue c = (ArrayBlockingQueue) charging.get("categories");
            // ArrayBlockingQueue has capacity 5 and add throws IllegalStateException when full, so
            // the oldest entry is removed first.
            if (c.size() >= 5) c.remove();
            c.add(category);
            charging.put("categories", c);


            ArrayBlockingQueue s = (ArrayBlockingQueue) charging.get("series");
            if (chargingData.size() >= 5)
                chargingData.remove();
            chargingData.add(data);
            // The series queue keeps at most one map: the previous wrapper is dropped and a new
            // one pointing at the same chargingData is added.
            if (!s.isEmpty())
                s.remove();
            HashMap temp = new HashMap();
            temp.put("data", chargingData);
            s.add(temp);
            charging.put("series", s);

        } catch (Exception e) {
            // A failure, such as a map entry replaced by another type, is printed and swallowed;
            // steps already done stay applied.
            e.printStackTrace();
        }
    }


    /**
     * Same window rule as setCharging, with data1 to data3 going to Sensor1 to Sensor3 by list
     * position.
     */
    public void setSensor(String category, String data1, String data2, String data3) {
        try {
            ArrayBlockingQueue c = (ArrayBlockingQueue) sensor.get("categories");
            if (c.size() >= 5) c.remove();
            c.add(category);
            sensor.put("categories", c);


            ArrayList s = (ArrayList) sensor.get("series");

            CommonSensorData sj1 = (CommonSensorData) s.get(0);
            if (sj1.data.size() >= 5) sj1.data.remove();
            sj1.data.add(data1);

            CommonSensorData sj2 = (CommonSensorData) s.get(1);
            if (sj2.data.size() >= 5) sj2.data.remove();
            sj2.data.add(data2);

            CommonSensorData sj3 = (CommonSensorData) s.get(2);
            if (sj3.data.size() >= 5) sj3.data.remove();
            sj3.data.add(data3);


            // The rebuilt list holds the same three objects in the same order, so "series" is
            // replaced by an equal list.
            ArrayList temp = new ArrayList();

            temp.add(sj1);
            temp.add(sj2);
            temp.add(sj3);

            sensor.put("series", temp);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern with two lines: data1 goes to current and data2 to voltage.
     */
    public void setRealTime(String category, String data1, String data2) {
        try {
            ArrayBlockingQueue c = (ArrayBlockingQueue) realTime.get("categories");
            if (c.size() >= 5) c.remove();
            c.add(category);
            realTime.put("categories", c);


            ArrayList s = (ArrayList) realTime.get("series");

            CommonSensorData sj1 = (CommonSensorData) s.get(0);
            if (sj1.data.size() >= 5) sj1.data.remove();
            sj1.data.add(data1);

            CommonSensorData sj2 = (CommonSensorData) s.get(1);
            if (sj2.data.size() >= 5) sj2.data.remove();
            sj2.data.add(data2);


            ArrayList temp = new ArrayList();

            temp.add(sj1);
            temp.add(sj2);

            realTime.put("series", temp);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setChargeTime(String chargeTime) {
        this.chargeTime = chargeTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setStatusFlag(String statusFlag) {
        this.statusFlag = statusFlag;
    }

    public void setMaxCurrent(String maxCurrent) {
        this.maxCurrent = maxCurrent;
    }

    public void setSetCurrent(String setCurrent) {
        this.setCurrent = setCurrent;
    }

    public void setChargingCurrent(String chargingCurrent) {
        this.chargingCurrent = chargingCurrent;
    }

    public void setPWMpercent(String PWMpercent) {
        this.PWMpercent = PWMpercent;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public void setEffectiveElectricity(String effectiveElectricity) {
        this.effectiveElectricity = effectiveElectricity;
        System.out.println();
    }

    public void setTotalChargingTime(String totalChargingTime) {
        this.totalChargingTime = totalChargingTime;
    }

    public void setSensor1(String sensor1) {
        this.sensor1 = sensor1;
    }

    public void setSensor2(String sensor2) {
        this.sensor2 = sensor2;
    }

    public void setSensor3(String sensor3) {
        this.sensor3 = sensor3;
    }

    /**
     * Stamps the current local time to the minute as "yyyy/MM/dd HH:mm", a different pattern from
     * MessageTypes.DATE_TIME.
     */
    public void setLastUpdateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");//设置日期格式
        this.lastUpdateTime = sdf.format(new Date());

    }

}
