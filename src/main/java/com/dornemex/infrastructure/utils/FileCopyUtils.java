package com.dornemex.infrastructure.utils;

/**
 * 流复制工具，沿用 spring-core 的 FileCopyUtils（如 copyToByteArray）
 */
public abstract class FileCopyUtils extends org.springframework.util.FileCopyUtils {
}
