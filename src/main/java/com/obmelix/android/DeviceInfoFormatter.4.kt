package com.obmelix.android

/**
 * Stateless singleton; every call builds a fresh map from the given device info and keeps nothing
 * between calls.
 */
object DeviceInfoFormatter {
    /**
     * Builds the ordered, sectioned detail map shown for an iOS device. Each value is taken
     * from the first raw info key that is present, falling back to fuzzy key matches.
     */
    fun buildStructuredDetails(info: IosDeviceInfo): LinkedHashMap<String, String> {
        val raw = info.rawInfo
        val recoveryMode = isRecoveryModeRaw(raw)
        // Insertion order is display order, so rows appear exactly in the order they are assigned
        // below. Assigning a key that already exists overwrites its value but keeps its first
        // position.
        val details = linkedMapOf<String, String>()

        // Arguments are listed in priority order. The value already parsed into info wins over the
        // raw keys, and DetectedUDID is the last resort.
        val udid = firstAvailable(
            info.udid,
            pickRaw(
                raw,
                "base.UniqueDeviceID",
                "mobilegestalt.UniqueDeviceID",
                "DetectedUDID"
            )
        )
        // The resolved serial is reused for the production-date fallback and the five-code match,
        // so changing its sources changes those rows too.
        val serialNumber = firstAvailable(
            info.serialNumber,
            pickRaw(raw, "base.SerialNumber", "mobilegestalt.SerialNumber")
        )
        // This single model number feeds the sales model, region, sales type and MPN rows.
        val modelNumber = firstAvailable(
            pickRaw(raw, "base.ModelNumber", "mobilegestalt.ModelNumber", "itunes.ModelNumber"),
            pickByContains(raw, "ModelNumber")
        )
        // Primary IMEI resolution is delegated. info.imei is passed in as its fallback, and the
        // result also drives the card-slot inference.
        val imei = firstAvailable(IosCellularIdentityFields.primaryImei(raw, info.imei))
        val imei2 = firstAvailable(IosCellularIdentityFields.secondaryImei(raw))
        val wifiAddress = firstAvailable(
            pickRaw(raw, "base.WiFiAddress", "mobilegestalt.WiFiAddress"),
            pickByContains(raw, "WiFiAddress")
        )
        val bluetoothAddress = firstAvailable(
            pickRaw(raw, "base.BluetoothAddress", "mobilegestalt.BluetoothAddress"),
            pickByContains(raw, "BluetoothAddress")
        )
        // Unlike the WiFi and Bluetooth lookups, the mobilegestalt key is tried before base here.
        // The result is shown under the 蜂窝地址 row.
        val ethernetAddress = firstAvailable(
            pickRaw(
                raw,
                "mobilegestalt.EthernetMacAddress",
                "base.EthernetAddress",
                "base.EthernetMacAddress"
            ),
            pickByContains(raw, "Ethernet")
        )
        val productTypeCode = firstAvailable(
            pickRaw(raw, "base.ProductType", "mobilegestalt.ProductType"),
            extractProductTypeCode(info.productType)
        )
        // The user-chosen device name is the last fallback, so this row can show a custom name
        // when no model name is found.
        val marketingName = firstAvailable(
            pickRaw(raw, "mobilegestalt.MarketingProductName", "mobilegestalt.ProductName"),
            extractMarketingName(info.productType),
            info.deviceName
        )
        val activationState = firstAvailable(
            pickRaw(raw, "base.ActivationState", "mobilegestalt.ActivationState"),
            pickByContains(raw, "ActivationState")
        )
        // Priority is derived.ECID, then chip or die ID keys, then any key containing "ECID".
        // formatEcid is applied to whichever wins, and may receive null.
        val ecid = formatEcid(firstAvailable(
            pickRaw(raw, "derived.ECID"),
            pickRaw(raw, "base.UniqueChipID", "mobilegestalt.UniqueChipID", "base.DieID", "mobilegestalt.DieId"),
            pickByContains(raw, "ECID")
        ))

        // Section headers are ordinary entries with an empty value. Map keys are unique, so each
        // header text must differ from every other key or it will replace that row.
        details["【基本信息】"] = ""
        details["设备名称"] = valueOrCannotGet(info.deviceName)
        details["设备型号"] = valueOrCannotGet(marketingName)
        details["产品名称"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.ProductName"),
                pickRaw(raw, "ioreg.product.product-name"),
                pickByContains(raw, "product-name")
            )
        )
        details["产品类型"] = valueOrCannotGet(productTypeCode)
        details["设备类型"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.DeviceClass", "base.DeviceClass"),
                pickByContains(raw, "DeviceClass")
            )
        )
        details["销售型号"] = valueOrCannotGet(normalizeSalesModel(modelNumber))
        details["销售地区"] = valueOrCannotGet(inferSalesRegion(raw, modelNumber))
        // No valueOrCannotGet wrapper here. inferSalesType must return a display string itself, as
        // must the other bare infer/normalize calls below.
        details["销售类型"] = inferSalesType(raw, modelNumber)
        details["监管型号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.RegulatoryModelNumber", "base.RegulatoryModelNumber", "itunes.RegulatoryModelNumber"),
                pickRaw(raw, "ioreg.device-tree.regulatory-model-number"),
                pickByContains(raw, "regulatory-model-number")
            )
        )
        // An explicit MPN key wins. Otherwise the MPN is assembled from the model number and the
        // inferred sales region, which is computed a second time here.
        details["MPN"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "derived.MPN", "mobilegestalt.MPN", "base.MPN", "itunes.MPN"),
                buildMpn(modelNumber, inferSalesRegion(raw, modelNumber))
            )
        )
        val deviceColor = firstAvailable(
            pickRaw(raw, "mobilegestalt.DeviceColor", "base.DeviceColor", "itunes.DeviceColor"),
            pickByContains(raw, "DeviceColor")
        )
        val deviceColorName = valueOrCannotGet(normalizeColorName(deviceColor, productTypeCode))
        // The raw colour code is appended in parentheses only when one was found, giving the
        // pattern "name (code)". Without a code, just the name or the cannot-get text is shown.
        details["面板颜色"] = if (deviceColor != null) "$deviceColorName ($deviceColor)" else deviceColorName
        val enclosureColor = firstAvailable(
            pickRaw(raw, "mobilegestalt.EnclosureColor", "mobilegestalt.DeviceEnclosureColor", "base.EnclosureColor", "base.DeviceEnclosureColor", "itunes.DeviceEnclosureColor"),
            pickByContains(raw, "EnclosureColor")
        )
        // A colour parsed from query.DeviceName takes precedence over the mapped enclosure code.
        // The row can then pair that name with an enclosure code from a different source.
        val colorFromDeviceName = raw["query.DeviceName"]?.let(::extractColorFromDeviceName)
        val enclosureColorName = valueOrCannotGet(
            colorFromDeviceName ?: normalizeColorName(enclosureColor, productTypeCode)
        )
        details["外壳颜色"] = if (enclosureColor != null) "$enclosureColorName ($enclosureColor)" else enclosureColorName
        details["序列号"] = valueOrCannotGet(serialNumber)
        details["UDID"] = valueOrCannotGet(udid)
        details["芯片型号"] = valueOrCannotGet(
            formatChipModel(
                firstAvailable(
                pickRaw(raw, "mobilegestalt.ChipID", "base.ChipID"),
                pickByContains(raw, "ChipID")
                )
            )
        )
        details["硬件模型"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.HardwareModel", "base.HardwareModel"),
                pickByContains(raw, "HardwareModel")
            )
        )
        details["CPU架构"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.CPUArchitecture", "base.CPUArchitecture"),
                pickByContains(raw, "CPUArchitecture")
            )
        )
        // Only the exact base.DieID key is used, with no fuzzy match. The same key is also an ECID
        // fallback above.
        details["芯片唯一标识 (Die ID)"] = valueOrCannotGet(pickRaw(raw, "base.DieID"))
        details["固件版本"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.ProductVersion", "mobilegestalt.ProductVersion"),
                info.productVersion
            )
        )
        details["编译版本"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.BuildVersion", "mobilegestalt.BuildVersion"),
                pickByContains(raw, "BuildVersion")
            )
        )
        details["引导固件版本 (iBoot)"] = valueOrCannotGet(pickRaw(raw, "base.FirmwareVersion"))
        details["协议版本"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.ProtocolVersion", "mobilegestalt.ProtocolVersion"),
                pickByContains(raw, "ProtocolVersion")
            )
        )
        // When no manufacture-date key exists, the date is inferred from the resolved serial
        // number.
        details["生产日期"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.ManufactureDate", "mobilegestalt.ManufactureDate"),
                inferProductionDateFromSerial(serialNumber)
            )
        )
        details["电话号码"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.PhoneNumber", "telephony.PhoneNumber"),
                pickByContains(raw, "PhoneNumber")
            )
        )
        details["时区"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.TimeZone"),
                pickByContains(raw, "TimeZone")
            )
        )

        details["【安全状态】"] = ""
        // The activation state and genuine-activation rows are both derived from the same resolved
        // activation value.
        details["激活状态"] = normalizeActivationState(activationState)
        details["正版激活"] = normalizeOfficialActivation(activationState)
        details["越狱状态"] = normalizeJailbreakState(raw)
        details["iCloud状态"] = normalizeIcloudAssociation(
            firstAvailable(
                pickRaw(raw, "fmip.IsAssociated"),
                pickByContains(raw, "IsAssociated")
            )
        )
        details["ID 激活锁 (Find My iPhone)"] = valueOrCannotGet(
            pickRaw(raw, "base.NonVolatileRAM.fm-activation-locked")
        )
        details["设备远程锁定状态"] = valueOrCannotGet(pickRaw(raw, "base.BrickState"))

        details["【硬件健康】"] = ""
        details["硬件熔丝状态"] = valueOrCannotGet(pickRaw(raw, "base.FusingStatus"))
        // Besides BatteryIsCharging, the exact-key list also accepts ExternalChargeCapable and the
        // charger's ExternalConnected before any fuzzy "IsCharging" match.
        details["正在充电"] = normalizeChargingState(
            firstAvailable(
                pickRaw(raw, "battery.BatteryIsCharging", "battery.ExternalChargeCapable", "ioreg.AppleARMPMUCharger.ExternalConnected"),
                pickByContains(raw, "IsCharging")
            )
        )
        // This row and 电池当前容量 share the fuzzy "CurrentCapacity" fallback, so both can end up
        // reading the same key.
        details["剩余电量"] = valueOrCannotGet(
            normalizePercent(
                firstAvailable(
                    pickRaw(raw, "battery.BatteryCurrentCapacity", "battery.BatteryCurrentCapacityPercentage"),
                    pickByContains(raw, "CurrentCapacity")
                )
            )
        )
        details["充电次数"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "diag.GasGauge.CycleCount", "ioreg.AppleARMPMUCharger.CycleCount", "ioreg.AppleARMPMUCharger.BatteryCycleCount"),
                pickByContains(raw, "CycleCount")
            )
        )
        details["电池寿命"] = valueOrCannotGet(deriveBatteryHealth(raw))
        details["电池当前最大能力"] = valueOrCannotGet(
            pickRaw(raw, "diag.GasGauge.GasGauge.FullChargeCapacity")
        )
        details["电池设计容量"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.DesignCapacity", "ioreg.AppleSmartBattery.DesignCapacity"),
                pickByContains(raw, "DesignCapacity")
            )
        )
        details["电池名义容量"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.NominalChargeCapacity", "ioreg.AppleSmartBattery.NominalChargeCapacity"),
                pickByContains(raw, "NominalChargeCapacity")
            )
        )
        details["电池当前容量"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.CurrentCapacity", "ioreg.AppleSmartBattery.CurrentCapacity"),
                pickByContains(raw, "CurrentCapacity")
            )
        )
        details["电池满充容量"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.AppleRawMaxCapacity", "ioreg.AppleSmartBattery.AppleRawMaxCapacity"),
                pickByContains(raw, "AppleRawMaxCapacity")
            )
        )
        details["电池生产日期"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.BatteryData.ManufactureDate", "ioreg.AppleSmartBattery.BatteryData.ManufactureDate"),
                pickByContains(raw, "ManufactureDate")
            )
        )
        details["电池序列号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.Serial", "ioreg.AppleSmartBattery.Serial"),
                pickByContains(raw, "AppleARMPMUCharger", "Serial"),
                pickByContains(raw, "AppleSmartBattery", "Serial")
            )
        )
        details["电池厂商"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.ManufacturerData", "ioreg.AppleSmartBattery.ManufacturerData"),
                pickByContains(raw, "ManufacturerData")
            )
        )
        // The divisor scales the raw reading. 1000.0 with unit "V" turns a raw 4350 into 4.35 V.
        details["电池开机电压"] = valueOrCannotGet(
            formatBatteryMilliValue(
                firstAvailable(
                    pickRaw(raw, "ioreg.AppleARMPMUCharger.BootVoltage", "ioreg.AppleSmartBattery.BootVoltage"),
                    pickByContains(raw, "BootVoltage")
                ),
                1000.0,
                "V"
            )
        )
        details["电池当前电压"] = valueOrCannotGet(
            formatBatteryMilliValue(
                firstAvailable(
                    pickRaw(raw, "ioreg.AppleARMPMUCharger.Voltage", "ioreg.AppleSmartBattery.Voltage"),
                    pickByContains(raw, "Voltage")
                ),
                1000.0,
                "V"
            )
        )
        // Temperature uses divisor 100.0, so a raw 3050 becomes 30.5 °C.
        details["电池温度"] = valueOrCannotGet(
            formatBatteryMilliValue(
                firstAvailable(
                    pickRaw(raw, "ioreg.AppleARMPMUCharger.Temperature", "ioreg.AppleSmartBattery.Temperature"),
                    pickByContains(raw, "Temperature")
                ),
                100.0,
                "°C"
            )
        )
        details["电池充电电流"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleARMPMUCharger.ChargerData.ChargingCurrent", "ioreg.AppleSmartBattery.ChargerData.ChargingCurrent"),
                pickByContains(raw, "ChargingCurrent")
            )
        )

        details["【存储详情】"] = ""
        // One resolved capacity feeds both the design-capacity derivation and the total-capacity
        // row, keeping the two consistent.
        val actualStorageCapacity = resolveActualStorageCapacity(raw, info.storageTotal)
        details["设计容量"] = valueOrCannotGet(deriveDesignCapacity(actualStorageCapacity))
        details["总容量"] = valueOrCannotGet(actualStorageCapacity)
        details["可用容量"] = valueOrCannotGet(info.storageAvailable)
        details["出厂最大可用容量"] = valueOrCannotGet(pickRaw(raw, "disk.AmountRestoreAvailable"))
        details["内存信息"] = valueOrCannotGet(resolveMemorySummary(raw, info.memoryInfo))
        details["硬盘类型"] = inferDiskType(raw)
        // Three NVMe controller class names are tried in a fixed order for each storage row below.
        // A new controller name has to be added to every list.
        details["硬盘芯片容量"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleEmbeddedNVMeController.capacity", "ioreg.AppleANS2NVMeController.capacity", "ioreg.AppleANS2CGNVMeController.capacity"),
                pickByContains(raw, "EmbeddedNVMeController", "capacity"),
                pickByContains(raw, "ANS2NVMeController", "capacity"),
                pickByContains(raw, "ANS2CGNVMeController", "capacity")
            )
        )
        details["硬盘固件版本"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleEmbeddedNVMeController.Firmware Revision", "ioreg.AppleANS2NVMeController.Firmware Revision", "ioreg.AppleANS2CGNVMeController.Firmware Revision"),
                pickByContains(raw, "Firmware Revision")
            )
        )
        details["硬盘序列号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleEmbeddedNVMeController.Serial Number", "ioreg.AppleANS2NVMeController.Serial Number", "ioreg.AppleANS2CGNVMeController.Serial Number"),
                pickByContains(raw, "Serial Number")
            )
        )
        details["硬盘供应商"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleEmbeddedNVMeController.vendor-name", "ioreg.AppleANS2NVMeController.vendor-name", "ioreg.AppleANS2CGNVMeController.vendor-name"),
                pickByContains(raw, "vendor-name")
            )
        )
        details["硬盘NAND名称"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleEmbeddedNVMeController.nand-marketing-name", "ioreg.AppleANS2NVMeController.nand-marketing-name", "ioreg.AppleANS2CGNVMeController.nand-marketing-name"),
                pickByContains(raw, "nand-marketing-name")
            )
        )
        details["硬盘芯片ID"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleEmbeddedNVMeController.chip-id", "ioreg.AppleANS2NVMeController.chip-id", "ioreg.AppleANS2CGNVMeController.chip-id"),
                pickByContains(raw, "chip-id")
            )
        )
        details["硬盘Cell类型"] = valueOrCannotGet(
            mapNvmeCellType(
                firstAvailable(
                    pickRaw(raw, "ioreg.AppleEmbeddedNVMeController.cell-type", "ioreg.AppleANS2NVMeController.cell-type", "ioreg.AppleANS2CGNVMeController.cell-type"),
                    pickByContains(raw, "cell-type")
                )
            )
        )
        details["分区类型"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.PartitionType"),
                pickByContains(raw, "PartitionType")
            )
        )

        details["【网络与通信】"] = ""
        // Card-slot type is inferred from the IMEI resolved above rather than read from a key.
        details["卡槽类型"] = inferCardSlotType(raw, imei)
        details["IMEI"] = valueOrCannotGet(imei)
        details["IMEI2"] = valueOrCannotGet(imei2)
        details["IMSI"] = valueOrCannotGet(IosCellularIdentityFields.imsi(raw))
        details["SIM卡状态"] = valueOrCannotGet(IosCellularIdentityFields.simStatus(raw))
        details["SIM卡托状态"] = valueOrCannotGet(IosCellularIdentityFields.simTrayStatus(raw))
        details["WiFi地址"] = valueOrCannotGet(normalizeMacAddress(wifiAddress))
        details["蓝牙地址"] = valueOrCannotGet(normalizeMacAddress(bluetoothAddress))
        // The Ethernet/MAC address resolved earlier is what appears as the cellular address.
        details["蜂窝地址"] = valueOrCannotGet(normalizeMacAddress(ethernetAddress))
        details["WiFi厂商ID"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.AppleBCMWLANCore.vendor-id"),
                pickByContains(raw, "vendor-id")
            )
        )
        details["WiFi序列号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.WirelessBoardSerialNumber", "base.WiFiModuleSerialNumber"),
                pickByContains(raw, "WiFi", "Serial")
            )
        )
        details["WiFi模块"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.WifiChipset", "mobilegestalt.WiFiModel"),
                pickByContains(raw, "WiFi", "Chip"),
                pickByContains(raw, "AppleBCMWLAN")
            )
        )
        details["基带版本"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.BasebandVersion", "mobilegestalt.BasebandVersion"),
                pickByContains(raw, "BasebandVersion")
            )
        )
        details["基带状态"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.BasebandStatus", "mobilegestalt.BasebandStatus", "ioreg.AppleBasebandManager.BasebandStatus"),
                pickByContains(raw, "BasebandStatus")
            )
        )
        details["基带序列号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "base.BasebandSerialNumber", "mobilegestalt.BasebandSerialNumber"),
                pickByContains(raw, "BasebandSerialNumber")
            )
        )

        details["【组件编号】"] = ""
        details["主板序列号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.MLBSerialNumber", "base.MLBSerialNumber"),
                pickByContains(raw, "MLBSerialNumber"),
                pickByContains(raw, "LogicBoardSerial")
            )
        )
        details["屏幕分辨率"] = inferScreenResolution(raw)
        details["屏幕序列号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.product.raw-panel-serial-number"),
                pickByContains(raw, "raw-panel-serial-number")
            )
        )
        details["接近传感器"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.product.rosaline-serial-num"),
                pickByContains(raw, "rosaline-serial-num")
            )
        )
        details["环境光传感器"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.product.ambient-light-sensor-serial-num"),
                pickByContains(raw, "ambient-light-sensor-serial-num")
            )
        )
        details["前盖板码"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.product.coverglass-serial-number"),
                pickByContains(raw, "coverglass-serial-number")
            )
        )
        details["后盖板码"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "ioreg.product.backglass-compass-serial-number", "ioreg.product.backglass-serial-number"),
                pickByContains(raw, "backglass", "serial")
            )
        )
        // The camera, IR, projector and LiDAR rows rely only on substring matches, because no
        // exact key path is listed for them.
        details["后置摄像头"] = valueOrCannotGet(
            firstAvailable(
                pickByContains(raw, "BackCameraModuleSerialNumString")
            )
        )
        details["前置摄像头"] = valueOrCannotGet(
            firstAvailable(
                pickByContains(raw, "FrontCameraModuleSerialNumString")
            )
        )
        details["前置红外"] = valueOrCannotGet(
            firstAvailable(
                pickByContains(raw, "FrontIRCameraModuleSerialNumString")
            )
        )
        details["前置结构光"] = valueOrCannotGet(
            firstAvailable(
                pickByContains(raw, "FrontIRStructuredLightProjectorSerialNumString")
            )
        )
        details["指纹串号"] = valueOrCannotGet(resolveFingerprintSerial(raw))
        details["后置超广角"] = valueOrCannotGet(
            firstAvailable(
                pickByContains(raw, "BackSuperWideCameraModuleSerialNumString")
            )
        )
        details["后置长焦"] = valueOrCannotGet(
            firstAvailable(
                pickByContains(raw, "BackTeleCameraModuleSerialNumString")
            )
        )
        details["激光雷达"] = valueOrCannotGet(
            firstAvailable(
                pickByContains(raw, "JasperSNUM")
            )
        )
        // In recovery mode the loose "Cover"/"Serial" match is skipped.
        details["盖板编号"] = valueOrCannotGet(
            firstAvailable(
                pickRaw(raw, "mobilegestalt.FrontPanelSerialNumber", "base.FrontPanelSerialNumber"),
                if (recoveryMode) null else pickByContains(raw, "Cover", "Serial")
            )
        )
        details["振动器编号"] = valueOrCannotGet(resolveVibratorSerial(raw))
        // The comparison uses the resolved raw values, including the formatted ECID, not the
        // display strings. A missing value arrives here as null rather than the cannot-get text.
        details["五码匹配"] = inferFiveCodeMatch(
            udid,
            serialNumber,
            imei,
            ecid,
            wifiAddress,
            bluetoothAddress
        )
        details["ECID"] = valueOrCannotGet(ecid)

        details["强制重启"] = "不能获取"

        details["【其他信息】"] = ""
        // Extra raw entries are written into the same map after the final header, so they appear
        // last. An extra whose key matches an existing row would overwrite that row in place.
        appendRawExtraDetails(details, raw)
        return details
    }
}
