// Stand-in for the Qiyu customer-service chat SDK (com.qiyukf.unicorn.api, not on Maven Central):
// the power-saving settings (defaults only).
package com.qiyukf.unicorn.api;

public class SavePowerConfig {
}
