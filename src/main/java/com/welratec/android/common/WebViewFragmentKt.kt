package com.welratec.android.common
