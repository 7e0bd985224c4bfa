package kz.seltetia.android.feature.platform
